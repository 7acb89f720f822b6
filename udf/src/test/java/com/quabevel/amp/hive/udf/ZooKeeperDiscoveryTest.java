/*
 * Turns on dynamic service discovery with a quorum of localhost:2181 before start. The host
 * therefore also runs a ZooKeeper server on port 2181, taken from the quorum. The test's own
 * client still connects directly on port 10000. The connectivity report must show success and echo
 * the discovery setting.
 */
package com.quabevel.amp.hive.udf;

import static com.quabevel.amp.hive.udf.HiveHostSupport.checkConnectivity;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HiveServer2 registered in ZooKeeper; the UDF finds it through service discovery.
 */
public class ZooKeeperDiscoveryTest {

    @BeforeClass
    public static void startHostWithDiscovery() throws Exception {
        System.setProperty("hive.server2.support.dynamic.service.discovery", "true");
        System.setProperty("hive.zookeeper.quorum", "localhost:2181");
        System.setProperty("hive.server2.zookeeper.namespace", "hiveserver2");
        HiveHostSupport.start("jdbc:hive2://localhost:10000/");
    }

    @Test
    public void connectivityCheckFindsTheServerThroughZooKeeper() throws Exception {
        String report = checkConnectivity("Result: Success!");
        assertTrue(report, report.contains("hive.server2.support.dynamic.service.discovery=true\n"));
    }
}
