/*
 * Starts, under a fresh temporary folder, a MiniDFSCluster with one data node, HiveServer2 and,
 * when the settings ask for them, a ZooKeeper server and a Kerberos KDC. It then waits until
 * HiveServer2's port accepts connections. start publishes that folder as the hive.host.dir system
 * property. It also writes a .hiverc file holding ADD JAR for the UDF jar, after copying the jar
 * to HDFS, followed by the registration script. HiveServer2's global init file location is pointed
 * at that folder. main calls start with paths taken from the command line and then blocks forever.
 */
package stubs.hive;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.conf.HiveConf.ConfVars;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hive.service.server.HiveServer2;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * Stand-in for a Hive installation: starts, in one JVM, the real HDFS (a MiniDFSCluster) and
 * HiveServer2 with an embedded Derby metastore and the local MapReduce runner, from Maven Central.
 * Settings come from core-site.xml, hive-site.xml and mapred-site.xml beside this class, and from
 * -Dkey=value as Hive's --hiveconf gives them. Beside HiveServer2 it starts what a mode needs:
 * a ZooKeeper server for service discovery, a KDC (realm EXAMPLE.COM on port 88) for Kerberos.
 * Every session runs ADD JAR of the UDF jar (copied to HDFS) and the registration script.
 */
public class HiveHost {
    public static final String REALM = "EXAMPLE.COM";
    public static final String HIVE_PRINCIPAL = "hive/localhost@" + REALM;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: HiveHost <registration script> [UDF jar]");
            System.exit(2);
        }
        HiveConf conf = start(new File(args[0]), args.length > 1 ? new File(args[1]) : null);
        System.out.println("Hive host ready on port " + port(conf) + ", transport mode "
                + conf.getVar(ConfVars.HIVE_SERVER2_TRANSPORT_MODE) + ", folder " + System.getProperty("hive.host.dir")
                + ". Stop it with Ctrl+C.");
        Thread.currentThread().join();
    }

    /** Starts the host; the registration script runs in every session, after ADD JAR of udfJar if given. */
    public static HiveConf start(File registrationScript, File udfJar) throws Exception {
        File dir = Files.createTempDirectory("hive-host").toFile();
        System.setProperty("hive.host.dir", dir.getPath());
        System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
        HiveConf hiveConf = new HiveConf();

        if (hiveConf.getBoolVar(ConfVars.HIVE_SERVER2_SUPPORT_DYNAMIC_SERVICE_DISCOVERY)) {
            String quorum = hiveConf.getVar(ConfVars.HIVE_ZOOKEEPER_QUORUM);
            int zkPort = quorum.contains(":") ? Integer.parseInt(quorum.substring(quorum.lastIndexOf(':') + 1))
                    : hiveConf.getIntVar(ConfVars.HIVE_ZOOKEEPER_CLIENT_PORT);
            File zkDir = new File(dir, "zookeeper");
            ServerCnxnFactory.createFactory(new InetSocketAddress("localhost", zkPort), 60)
                    .startup(new ZooKeeperServer(zkDir, zkDir, 2000));
        }

        boolean kerberos = "kerberos".equalsIgnoreCase(hiveConf.getVar(ConfVars.HIVE_SERVER2_AUTHENTICATION));
        if (kerberos) {
            File keytab = new File(dir, "hive.keytab");
            SimpleKdcServer kdc = new SimpleKdcServer();
            kdc.setWorkDir(dir);
            kdc.setKdcRealm(REALM);
            kdc.setKdcHost("localhost");
            kdc.setAllowTcp(true);
            kdc.setAllowUdp(true);
            kdc.setKdcTcpPort(88);
            kdc.setKdcUdpPort(88);
            kdc.init();
            kdc.start();
            kdc.createPrincipal(System.getProperty("hive.host.kdc.user"), System.getProperty("hive.host.kdc.password"));
            kdc.createAndExportPrincipals(keytab, HIVE_PRINCIPAL);
            System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
            hiveConf.setVar(ConfVars.HIVE_SERVER2_KERBEROS_PRINCIPAL, HIVE_PRINCIPAL);
            hiveConf.setVar(ConfVars.HIVE_SERVER2_KERBEROS_KEYTAB, keytab.getPath());
        }

        Configuration dfsConf = new Configuration();
        dfsConf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(dir, "hdfs").getPath());
        dfsConf.setBoolean("ignore.secure.ports.for.testing", true);
        // HiveServer2 acts on HDFS as the process user, or as hive/localhost with Kerberos.
        dfsConf.setBoolean("dfs.permissions.enabled", false);
        MiniDFSCluster dfs = new MiniDFSCluster.Builder(dfsConf)
                .nameNodePort(new Path(FileSystem.getDefaultUri(dfsConf)).toUri().getPort()).numDataNodes(1).build();
        FileSystem fs = dfs.getFileSystem();
        fs.mkdirs(new Path("/tmp"));
        fs.setPermission(new Path("/tmp"), new FsPermission((short) 01777));
        fs.mkdirs(new Path("/user/hive/warehouse"));

        StringBuilder init = new StringBuilder();
        if (udfJar != null) {
            Path jarOnHdfs = new Path("/amp/lib/" + udfJar.getName());
            fs.copyFromLocalFile(new Path(udfJar.getAbsolutePath()), jarOnHdfs);
            init.append("ADD JAR hdfs://").append(jarOnHdfs).append(";\n");
        }
        init.append(Files.readString(registrationScript.toPath()));
        Files.writeString(new File(dir, ".hiverc").toPath(), init);
        hiveConf.setVar(ConfVars.HIVE_SERVER2_GLOBAL_INIT_FILE_LOCATION, dir.getPath());

        if (kerberos) {
            hiveConf.set("hadoop.security.authentication", "kerberos");
            UserGroupInformation.setConfiguration(hiveConf);
        }
        HiveServer2 server = new HiveServer2();
        server.init(hiveConf);
        server.start();
        waitForPort(port(hiveConf));
        return hiveConf;
    }

    static int port(HiveConf conf) {
        return "http".equalsIgnoreCase(conf.getVar(ConfVars.HIVE_SERVER2_TRANSPORT_MODE))
                ? conf.getIntVar(ConfVars.HIVE_SERVER2_THRIFT_HTTP_PORT) : conf.getIntVar(ConfVars.HIVE_SERVER2_THRIFT_PORT);
    }

    private static void waitForPort(int port) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("HiveServer2 did not open port " + port);
    }
}
