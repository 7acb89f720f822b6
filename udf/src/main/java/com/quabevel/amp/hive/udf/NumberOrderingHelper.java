/*
 * Hive UDF that turns a bigint into a fixed-width decimal string whose lexicographic order matches
 * numeric order, or the reverse of that order when requested.
 */
package com.quabevel.amp.hive.udf;

import java.math.BigInteger;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.io.Text;

@SuppressWarnings("UnusedDeclaration")
@Description(name = "amp_number_ordering_helper",
        value = "Makes length of passed number fixed and optionally reverts it for lexicographical ordering",
        extended = "SELECT amp_number_ordering_helper(some_bigint_column, TRUE) FROM foo;")
@UDFType(deterministic = true)
public class NumberOrderingHelper extends UDF {
    /**
     * 5×10^19 is larger than any long's magnitude, so base plus or minus any long stays between
     * about 4.08×10^19 and 5.92×10^19, which is always 20 digits.
     */
    private BigInteger base = new BigInteger("50000000000000000000");

    public Text evaluate(Long input, Boolean reverse) {
        if (input == null) {
            return null;
        }
        // reverse is unboxed, so it must not be null. For example, input 7 gives
        // 50000000000000000007, or 49999999999999999993 when reversed, so that larger inputs sort
        // first.
        if (!reverse) {
            return new Text(base.add(new BigInteger(String.valueOf(input))).toString());
        }
        else {
            return new Text(base.subtract(new BigInteger(String.valueOf(input))).toString());
        }
    }
}
