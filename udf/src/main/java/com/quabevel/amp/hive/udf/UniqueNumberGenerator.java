/*
 * Packs a 64-bit number for each Hive call. From the high end it holds a zero sign bit, a 10-bit
 * node prefix taken from the host's MAC address, the low 41 bits of an offset millisecond clock,
 * and a 12-bit rolling sequence. initialize must run first: it resets the sequence, computes the
 * prefix once through getPrefix and getNonLocalAddress, and draws the random clock offset.
 * evaluate then advances the sequence and ORs it with the shifted timestamp and the cached prefix.
 */
package com.quabevel.amp.hive.udf;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Random;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

/**
 * Marked non-deterministic so Hive evaluates the zero-argument call for each row instead of
 * folding it into one constant.
 */
@Description(name = "amp_unique_number",
        value = "_FUNC_() - Generates unique 64-bit numeric value.",
        extended = "Example:\n" + " > SELECT _FUNC_();\n" + " 8811126015252594689")
@UDFType(deterministic = false, stateful = true)
public class UniqueNumberGenerator extends GenericUDF {
    private static final byte LONG_BITS_NUM = 64;
    private static final byte NODE_IDENTIFICATION_BITS_NUM = 10;
    private static final byte TIMESTAMP_BITS_NUM = 41;
    private static final byte SEQUENCE_BITS_NUM = 12;

    /**
     * This is 4095, the largest value that fits the 12 low bits reserved for the sequence.
     */
    private static final int MAX_SEQ_VALUE = (1 << SEQUENCE_BITS_NUM) - 1;
    /**
     * This is 23: shifting the clock left by 23 keeps only its low 41 bits.
     */
    private static final byte TIME_SHIFT_LEFT = LONG_BITS_NUM - TIMESTAMP_BITS_NUM;
    // Sign bit plus node identification bits
    private static final byte TIME_OFFSET = 1 + NODE_IDENTIFICATION_BITS_NUM;

    /**
     * Transient fields are not serialized with the UDF, so initialize sets them on each instance
     * before evaluate runs.
     */
    private transient int sequence;

    private transient long prefix;
    private transient long randOffset;

    @Override
    public ObjectInspector initialize(ObjectInspector[] objectInspectors) throws UDFArgumentException {
        sequence = 0;
        prefix = getPrefix(NODE_IDENTIFICATION_BITS_NUM);
        randOffset = new Random().nextLong();

        return PrimitiveObjectInspectorFactory.javaLongObjectInspector;
    }

    @Override
    public Object evaluate(GenericUDF.DeferredObject[] deferredObjects) throws HiveException {
        // The sequence counts 1 to 4095 and then wraps to 0, so it never spills into the timestamp
        // bits.
        if (sequence < MAX_SEQ_VALUE) {
            sequence++;
        } else {
            sequence = 0;
        }

        // Subtracting a random per-instance offset means this field does not hold wall-clock time.
        long time = System.currentTimeMillis() - randOffset;
        // The << 23 puts the clock's low 41 bits at positions 63..23, and >>> 11 moves them to
        // 52..12 and zeroes the top 11 bits, leaving room for the prefix above and the sequence
        // below.
        long prefixedTimestamp = prefix | (time << TIME_SHIFT_LEFT >>> TIME_OFFSET);

        return prefixedTimestamp | sequence;
    }

    @Override
    public String getDisplayString(String[] children) {
        return getStandardDisplayString("amp_unique_number", children);
    }

    // Gets the setting of the highest first bits of the resulting long
    private static long getPrefix(int bitLength) {
        try {
            byte[] macBytes = NetworkInterface.getByInetAddress(getNonLocalAddress()).getHardwareAddress();
            if ((macBytes == null) || (macBytes.length < 6)) {
                // With no usable hardware address, the low 10 random bits go to positions 62..53
                // (<< 54, then >>> 1), where the MAC-derived prefix would sit.
                return new Random().nextLong() << 54 >>> 1;
            }

            StringBuilder fullBinarySb = new StringBuilder();
            // Each of the six bytes is padded to 8 binary digits, and bits 5, 4, 1 and 0 are kept,
            // 24 bits in all.
            for (int i = 0; i < 6; i++) {
                String byteString = String.format("%8s", Integer.toBinaryString(macBytes[i] & 0xFF)).replace(' ', '0');
                fullBinarySb.append(byteString.charAt(2)).append(byteString.charAt(3))
                        .append(byteString.charAt(6)).append(byteString.charAt(7));
            }

            // After reversing, the first 10 characters come from the sixth byte (4 bits), the
            // fifth byte (4 bits) and two bits of the fourth, each group in reversed order.
            String cutBinaryString = fullBinarySb.reverse().toString().substring(0, bitLength);

            // Shifting by 53 places the 10 bits at positions 62..53, just below the sign bit,
            // which stays zero.
            return Long.parseLong(cutBinaryString, 2) << (LONG_BITS_NUM - TIME_OFFSET);
        } catch (SocketException e) {
            throw new RuntimeException("Failed to get network interface by inet address", e);
        }
    }

    private static InetAddress getNonLocalAddress() throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();

                // The first IPv4 address in enumeration order that is neither loopback nor
                // link-local is returned, and its interface supplies the MAC used for the prefix.
                if ((address instanceof Inet4Address)
                        && !address.isLoopbackAddress()
                        && !address.isLinkLocalAddress()) {
                    return address;
                }
            }
        }
        throw new RuntimeException("No non-local internet address found");
    }
}
