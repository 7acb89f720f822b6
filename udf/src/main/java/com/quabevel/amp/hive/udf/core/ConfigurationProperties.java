/*
 * Holds the configuration key names and JDBC strings shared by the UDF classes. Keys prefixed amp.
 * belong to this project, and the hive.server2 and hive.zookeeper keys are HiveServer2's own
 * names.
 */
package com.quabevel.amp.hive.udf.core;

public class ConfigurationProperties {
    // Configuration parameters for connection
    public final static String AMP_HIVE_HOST = "amp.hive.host";
    /**
     * JdbcBasedHiveUdf checks whether this key is present to decide whether a user's properties
     * file still needs to be read.
     */
    public final static String AMP_DB_USER = "amp.hive.username";
    public final static String AMP_DB_PASSWORD = "amp.hive.password";
    public final static String KDC = "amp.hive.kdc";
    public final static String HIVE_SERVER2_SUPPORT_DYNAMIC_SERVICE_DISCOVERY = "hive.server2.support.dynamic.service.discovery";
    public final static String HIVE_ZOOKEEPER_QUORUM = "hive.zookeeper.quorum";
    public final static String HIVE_SERVER2_ZOOKEEPER_NAMESPACE = "hive.server2.zookeeper.namespace";

    /**
     * The first %s takes the ZooKeeper quorum and the second takes the namespace under which
     * HiveServer2 instances register.
     */
    public final static String HIVE_URL_CONNECTION_TEMPLATE = "jdbc:hive2://%s/;serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=%s;";
    public final static String APACHE_HIVE_DRIVER = "org.apache.hive.jdbc.HiveDriver";
    /**
     * An alternative JDBC driver class name to the Apache one above.
     */
    public final static String CDH_HIVE_DRIVER = "com.cloudera.hive.jdbc41.HS2Driver";

    // Hive server and SSL configuration properties
    public final static String HIVE2_HOST = "hive.server2.thrift.bind.host";
    public final static String AUTH_TYPE = "hive.server2.authentication";
    public final static String HIVE2_PRINCIPAL = "hive.server2.authentication.kerberos.principal";
    public final static String TRANSPORT_MODE = "hive.server2.transport.mode";
    public final static String HTTP_PATH = "hive.server2.thrift.http.path";
    public final static String BINARY_TRANSPORT_PORT = "hive.server2.thrift.port";
    public final static String HTTP_TRANSPORT_PORT = "hive.server2.thrift.http.port";
    public final static String USE_SSL = "hive.server2.use.SSL";
    /**
     * The trust store location and its password are read from the same merged configuration as the
     * other amp. keys.
     */
    public final static String SSL_TRUST_STORE = "amp.ssl.trust_store";
    public final static String SSL_TRUST_STORE_PASS = "amp.ssl.trust_store.pass";
}
