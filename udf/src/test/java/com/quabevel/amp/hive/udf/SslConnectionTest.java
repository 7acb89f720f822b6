/*
 * Makes a self-signed RSA key pair for CN=localhost with keytool and starts the host with SSL on
 * that store; the test's own client trusts the same store. Before amp.conf names a trust store,
 * the connectivity function must report the missing setting. Once the store and its password are
 * written to amp.conf on HDFS, it must succeed.
 */
package com.quabevel.amp.hive.udf;

import static com.quabevel.amp.hive.udf.HiveHostSupport.checkConnectivity;
import static com.quabevel.amp.hive.udf.HiveHostSupport.putOnHdfs;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HiveServer2 with SSL on (a key store made by keytool); the UDF takes the trust store from amp.conf.
 */
public class SslConnectionTest {
    private static final String PASSWORD = "changeit";
    private static String keyStore;

    @BeforeClass
    public static void startHostWithSsl() throws Exception {
        keyStore = new File(Files.createTempDirectory("hive-ssl").toFile(), "hive.p12").getPath();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "hive", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-keystore", keyStore, "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        // A non-zero keytool exit fails the setup here, before the server is started with a key
        // store that was never written.
        assertEquals(0, keytool.waitFor());
        System.setProperty("hive.server2.use.SSL", "true");
        System.setProperty("hive.server2.keystore.path", keyStore);
        System.setProperty("hive.server2.keystore.password", PASSWORD);
        HiveHostSupport.start("jdbc:hive2://localhost:10000/;ssl=true;sslTrustStore=" + keyStore
                + ";trustStorePassword=" + PASSWORD);
    }

    @Test
    public void connectivityCheckConnectsOverSslWithTheTrustStoreFromAmpConf() throws Exception {
        checkConnectivity("Variable amp.ssl.trust_store not found");

        putOnHdfs("/amp/amp.conf", "amp.ssl.trust_store=" + keyStore + "\namp.ssl.trust_store.pass=" + PASSWORD + "\n");
        checkConnectivity("Result: Success!");
    }
}
