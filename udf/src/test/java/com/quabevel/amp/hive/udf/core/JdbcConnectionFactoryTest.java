/*
 * Checks the messages getConnection gives when its settings map cannot describe a connection;
 * failure requires a HiveException and returns its message. One map is filled step by step, so
 * each assertion reaches the next check. The steps are: no transport mode, then an unknown mode,
 * then http with a path but no http port.
 */
package com.quabevel.amp.hive.udf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.junit.Test;

public class JdbcConnectionFactoryTest {

    private static String failure(Map<String, String> conf) {
        return assertThrows(HiveException.class, () -> JdbcConnectionFactory.getConnection(conf)).getMessage();
    }

    @Test
    public void refusesTransportSettingsItCannotConnectWith() {
        Map<String, String> conf = new HashMap<>();
        assertEquals("Variable hive.server2.transport.mode not found in Hive configuration list", failure(conf));

        conf.put(ConfigurationProperties.TRANSPORT_MODE, "all");
        assertEquals("Unsupported transport mode: all", failure(conf));

        conf.put(ConfigurationProperties.TRANSPORT_MODE, "http");
        conf.put(ConfigurationProperties.HTTP_PATH, "cliservice");
        assertEquals("Transport mode is http but configuration property hive.server2.thrift.http.port is missed",
                failure(conf));
    }
}
