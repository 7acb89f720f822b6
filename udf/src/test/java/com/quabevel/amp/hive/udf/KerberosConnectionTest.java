package com.quabevel.amp.hive.udf;

import static com.quabevel.amp.hive.udf.HiveHostSupport.checkConnectivity;
import static com.quabevel.amp.hive.udf.HiveHostSupport.putOnHdfs;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HiveServer2 with Kerberos authentication against the host's KDC; the UDF logs in with the user
 * and password from amp.conf. The test's own client uses HiveServer2's keytab login in this JVM.
 */
public class KerberosConnectionTest {

    @BeforeClass
    public static void startHostWithKerberos() throws Exception {
        System.setProperty("hive.server2.authentication", "KERBEROS");
        System.setProperty("hive.host.kdc.user", "amp");
        System.setProperty("hive.host.kdc.password", "amp-secret");
        HiveHostSupport.start("jdbc:hive2://localhost:10000/;principal=hive/localhost@EXAMPLE.COM");
    }

    @Test
    public void connectivityCheckLogsInWithTheUserFromAmpConf() throws Exception {
        putOnHdfs("/amp/amp.conf", "amp.hive.username=amp\namp.hive.password=amp-secret\namp.hive.kdc=localhost\n");
        checkConnectivity("Result: Success!");

        putOnHdfs("/amp/amp.conf", "amp.hive.username=amp\namp.hive.password=wrong\namp.hive.kdc=localhost\n");
        checkConnectivity("Login error message");
    }
}
