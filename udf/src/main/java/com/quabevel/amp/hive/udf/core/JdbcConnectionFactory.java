/*
 * Builds a HiveServer2 JDBC URL from a configuration map and opens a connection with it.
 * getConnection first fills defaults into the map and loads a driver class. It then collects
 * key=value parameters for authentication, transport and SSL and appends them to a base URL that
 * uses either ZooKeeper discovery or host:port. When the resulting auth value is "kerberos", the
 * URL is handed to JdbcKerberizedConnection for a login-backed connection; otherwise DriverManager
 * opens it directly. Lookups that must succeed go through getConfValue.
 */
package com.quabevel.amp.hive.udf.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.metadata.HiveException;

public class JdbcConnectionFactory {
    /**
     * Used only to warn when the CDH driver class is missing and the Apache driver is tried
     * instead.
     */
    private static Log log = LogFactory.getLog(JdbcConnectionFactory.class);

    /**
     * Writes defaults into the caller's map. Throws HiveException for any required key that is
     * missing.
     */
    public static Connection getConnection(Map<String, String> conf) throws SQLException, HiveException {
        // Must run first: the later getConfValue calls for auth type and SSL rely on these
        // defaults.
        setDefaultParameters(conf);
        loadJdbcDriverClass();

        // Insertion order is kept, so parameters always appear as auth, then transport, then SSL,
        // e.g. "auth=none;transportMode=binary;".
        Map<String, String> connectionParameters = new LinkedHashMap<String, String>();

        // Read with plain get, so a missing user or password is passed on as null rather than
        // raising HiveException.
        String dbUser = conf.get(ConfigurationProperties.AMP_DB_USER);
        String dbPassword = conf.get(ConfigurationProperties.AMP_DB_PASSWORD);

        addAuthParameters(conf, connectionParameters);
        addTransportMode(conf, connectionParameters);
        addSsl(conf, connectionParameters);

        // Both base URL forms end with ";", so each appended "key=value;" pair follows a
        // separator.
        StringBuilder connectionString = new StringBuilder();
        connectionString.append(getBaseConnectionString(conf));
        for (Map.Entry<String, String> entry : connectionParameters.entrySet()) {
            connectionString.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
        }

        // Create connection object
        if (isKerberosConnection(connectionParameters)) {
            // The KDC is looked up only on this path, so a missing amp.hive.kdc fails only
            // Kerberos connections.
            JdbcKerberizedConnection krbConn = new JdbcKerberizedConnection(connectionString.toString(), getConfValue(conf, ConfigurationProperties.KDC));
            return krbConn.getConnection(dbUser, dbPassword);
        }

        // Non-Kerberos path: the driver receives the URL together with the user and password.
        return DriverManager.getConnection(connectionString.toString(), dbUser, dbPassword);
    }

    private static void loadJdbcDriverClass() throws HiveException {
        String className;
        // HDP and unknown environments both use the Apache driver. Only CDH tries a different
        // class first.
        if (System.getenv().containsKey("CDH_VERSION")) {
            className = ConfigurationProperties.CDH_HIVE_DRIVER;
        } else if (System.getenv().containsKey("HDP_VERSION")) {
            className = ConfigurationProperties.APACHE_HIVE_DRIVER;
        } else {
            className = ConfigurationProperties.APACHE_HIVE_DRIVER;
        }

        // A missing Apache driver fails at once; only a missing CDH driver gets a second attempt.
        try {
            Class.forName(className);
        } catch (ClassNotFoundException exc) {
            if (className.equals(ConfigurationProperties.APACHE_HIVE_DRIVER)) {
                throw new HiveException(exc);
            } else {
                log.warn("Driver " + className + " not found, so trying to use "
                        + ConfigurationProperties.APACHE_HIVE_DRIVER);
                try {
                    Class.forName(ConfigurationProperties.APACHE_HIVE_DRIVER);
                } catch (ClassNotFoundException e) {
                    // Reports the first failure, for the CDH class, rather than the fallback's.
                    throw new HiveException(exc);
                }
            }
        }
    }

    private static String getBaseConnectionString(Map<String, String> hiveConf) throws HiveException {
        String hiveConnectionURL;

        // A missing key parses as false and selects host:port.
        if (Boolean.parseBoolean(hiveConf.get(ConfigurationProperties.HIVE_SERVER2_SUPPORT_DYNAMIC_SERVICE_DISCOVERY))) {
            // Quorum and namespace use plain get, so an absent value is formatted into the URL as
            // "null" instead of raising an error.
            String connectionHost = hiveConf.get(ConfigurationProperties.HIVE_ZOOKEEPER_QUORUM);
            String hiveServerNamespace = hiveConf.get(ConfigurationProperties.HIVE_SERVER2_ZOOKEEPER_NAMESPACE);
            hiveConnectionURL = String.format(ConfigurationProperties.HIVE_URL_CONNECTION_TEMPLATE, connectionHost, hiveServerNamespace);
        } else {
            hiveConnectionURL = String.format("jdbc:hive2://%s:%s/;", hiveConf.get(ConfigurationProperties.HIVE2_HOST), getHive2Port(hiveConf));
        }
        return hiveConnectionURL;
    }

    /**
     * Relies on addAuthParameters having always stored "auth" in lowercase, so "KERBEROS" in the
     * configuration also matches here.
     */
    private static boolean isKerberosConnection(Map<String, String> connectionParameters) {
        return connectionParameters.get("auth").equals("kerberos");
    }

    /**
     * Both modes need their own port key; for example, "http" reads hive.server2.thrift.http.port.
     */
    private static int getHive2Port(Map<String, String> conf) throws HiveException {
        String transportMode = getConfValue(conf, ConfigurationProperties.TRANSPORT_MODE);
        String property;
        // Compared case-sensitively, so "HTTP" is rejected here. A non-numeric port throws
        // NumberFormatException.
        if (transportMode.equals("binary")) {
            property = ConfigurationProperties.BINARY_TRANSPORT_PORT;
        } else if (transportMode.equals("http")) {
            property = ConfigurationProperties.HTTP_TRANSPORT_PORT;
        } else {
            throw new HiveException("Unsupported transport mode: " + transportMode);
        }

        if (!conf.containsKey(property)) {
            throw new HiveException(String.format("Transport mode is %s but configuration property %s is missed", transportMode, property));
        }

        return Integer.parseInt(conf.get(property));
    }

    private static String getServiceName(Map<String, String> conf) throws HiveException {
        // A missing principal raises HiveException before any parsing.
        String principal = getConfValue(conf, ConfigurationProperties.HIVE2_PRINCIPAL);
        // "hive/hs2host@REALM" gives "hive". A principal without '/' throws
        // StringIndexOutOfBoundsException.
        return principal.substring(0, principal.indexOf("/"));
    }

    private static String getRealm(Map<String, String> conf) throws HiveException {
        String principal = getConfValue(conf, ConfigurationProperties.HIVE2_PRINCIPAL);
        int pos = principal.indexOf("@");
        // "hive/hs2host@realm" gives "REALM". Without '@' the whole string is returned,
        // uppercased.
        return principal.substring(pos + 1).toUpperCase();
    }

    /**
     * Mutates the caller's map, so the defaults stay in that map for later calls. The host falls
     * back first to amp.hive.host and then to "localhost".
     */
    private static void setDefaultParameters(Map<String, String> conf) {
        if (conf.get(ConfigurationProperties.HIVE2_HOST) == null) {
            if (conf.get(ConfigurationProperties.AMP_HIVE_HOST) == null) {
                conf.put(ConfigurationProperties.HIVE2_HOST, "localhost");
            } else {
                conf.put(ConfigurationProperties.HIVE2_HOST, conf.get(ConfigurationProperties.AMP_HIVE_HOST));
            }
        }

        if (conf.get(ConfigurationProperties.AUTH_TYPE) == null) {
            conf.put(ConfigurationProperties.AUTH_TYPE, "NONE");
        }

        if (conf.get(ConfigurationProperties.USE_SSL) == null) {
            conf.put(ConfigurationProperties.USE_SSL, "false");
        }
    }

    /**
     * Example: host "hs2host" and principal "hive/other@realm" give KrbRealm "REALM",
     * KrbServiceName "hive" and principal "hive/hs2host@REALM".
     */
    private static void addAuthParameters(Map<String, String> conf, Map<String, String> connectionParameters) throws HiveException {
        String authType = getConfValue(conf, ConfigurationProperties.AUTH_TYPE).toLowerCase();
        connectionParameters.put("auth", authType);

        if (authType.equals("kerberos")) {
            connectionParameters.put("kerberosAuthType", "fromSubject");
            connectionParameters.put("KrbHostFQDN", getConfValue(conf, ConfigurationProperties.HIVE2_HOST));
            connectionParameters.put("KrbRealm", getRealm(conf));
            connectionParameters.put("KrbServiceName", getServiceName(conf));
            // The principal is rebuilt from the configured host rather than copied, so it names
            // the host actually connected to.
            connectionParameters.put("principal", getPrincipal(getServiceName(conf), getConfValue(conf, ConfigurationProperties.HIVE2_HOST), getRealm(conf)));
            // Added only for Kerberos; other auth types get the "auth" entry alone.
            connectionParameters.put("AuthMech", "1");
        }
    }

    /**
     * Transport mode is required even with service discovery. The raw value is sent, but the
     * httpPath check ignores case, unlike getHive2Port.
     */
    private static void addTransportMode(Map<String, String> conf, Map<String, String> connectionParameters) throws HiveException {
        String transportMode = getConfValue(conf, ConfigurationProperties.TRANSPORT_MODE);
        connectionParameters.put("transportMode", transportMode);

        if (transportMode.toLowerCase().equals("http")) {
            connectionParameters.put("httpPath", getConfValue(conf, ConfigurationProperties.HTTP_PATH));
        }
    }

    /**
     * Any value other than a case-insensitive "true" adds no SSL parameters. When enabled, "ssl"
     * carries the configured text as given, e.g. "TRUE".
     */
    private static void addSsl(Map<String, String> conf, Map<String, String> connectionParameters) throws HiveException {
        String useSSL = getConfValue(conf, ConfigurationProperties.USE_SSL);

        if (Boolean.parseBoolean(useSSL)) {
            connectionParameters.put("ssl", useSSL);
            connectionParameters.put("sslTrustStore", getConfValue(conf, ConfigurationProperties.SSL_TRUST_STORE));
            connectionParameters.put("trustStorePassword", getConfValue(conf, ConfigurationProperties.SSL_TRUST_STORE_PASS));
        }
    }

    /**
     * Only null is rejected; an empty string is returned as is.
     */
    private static String getConfValue(Map<String, String> hiveConf, String variable) throws HiveException {
        String value = hiveConf.get(variable);

        if (value == null) {
            throw new HiveException(String.format("Variable %s not found in Hive configuration list", variable));
        }

        return value;
    }

    private static String getPrincipal(String serviceName, String fqdn, String realm) {
        // For example "hive/hs2host@REALM".
        return String.format("%s/%s@%s", serviceName, fqdn, realm);
    }
}
