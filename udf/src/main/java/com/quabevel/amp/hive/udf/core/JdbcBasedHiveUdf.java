/*
 * Base for Hive UDFs that query over JDBC. A subclass calls initialize to fill hiveConf, then
 * getConnection, which passes that map to JdbcConnectionFactory.
 */
package com.quabevel.amp.hive.udf.core;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;

public abstract class JdbcBasedHiveUdf extends GenericUDF {
    protected Map<String, String> hiveConf = new HashMap<String, String>();

    protected void initialize() {
        String username = defineUsername();

        // The file is read only while no user key is present, so repeated calls don't reload it,
        // and it is skipped entirely when no username is found.
        if (!hiveConf.containsKey(ConfigurationProperties.AMP_DB_USER) && (username != null)) {
            hiveConf.put(ConfigurationProperties.AMP_DB_USER, username);
            UserPropertiesReader.read(username, hiveConf);
        }

        // Session settings are copied after the file, so they override any amp.conf entry with the
        // same key.
        for (Map.Entry<String, String> entry : SessionState.getSessionConf()) {
            hiveConf.put(entry.getKey(), entry.getValue());
        }
    }

    protected Connection getConnection() throws HiveException, SQLException {
        return JdbcConnectionFactory.getConnection(hiveConf);
    }

    private String defineUsername() {
        // The authenticated session user is tried first, then the JVM's user.name, and null is
        // returned when neither is set.
        if (SessionState.getUserFromAuthenticator() != null) {
            return SessionState.getUserFromAuthenticator();
        } else if (System.getProperty("user.name") != null) {
            return System.getProperty("user.name");
        } else {
            return null;
        }
    }
}
