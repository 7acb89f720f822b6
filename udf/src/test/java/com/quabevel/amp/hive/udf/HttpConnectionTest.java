/*
 * Sets the transport mode to http as a system property before start, so the host's HiveConf reads
 * it. The connectivity function must then report success over port 10001, path cliservice.
 */
package com.quabevel.amp.hive.udf;

import static com.quabevel.amp.hive.udf.HiveHostSupport.checkConnectivity;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HiveServer2 in http transport mode on port 10001, path cliservice (HiveServer2's defaults).
 */
public class HttpConnectionTest {

    @BeforeClass
    public static void startHostInHttpMode() throws Exception {
        System.setProperty("hive.server2.transport.mode", "http");
        HiveHostSupport.start("jdbc:hive2://localhost:10001/;transportMode=http;httpPath=cliservice");
    }

    @Test
    public void connectivityCheckConnectsOverHttp() throws Exception {
        checkConnectivity("Result: Success!");
    }
}
