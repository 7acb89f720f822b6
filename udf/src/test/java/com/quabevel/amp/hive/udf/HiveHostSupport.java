package com.quabevel.amp.hive.udf;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import stubs.hive.HiveHost;

/**
 * Starts the stubs/hive host with the shipped registration script (the UDF classes are on the
 * test classpath) and runs HiveQL on it over JDBC. One host a test class: each class runs in its own JVM.
 */
class HiveHostSupport {
    static Connection connection;

    static void start(String clientUrl) throws Exception {
        HiveHost.start(new File("src/main/hql/register_functions.hql"), null);
        connection = DriverManager.getConnection(clientUrl, "", "");
    }

    static void execute(String... statements) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    static List<String> column(String query) throws SQLException {
        List<String> values = new ArrayList<>();
        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(query)) {
            while (resultSet.next()) {
                values.add(resultSet.getString(1));
            }
        }
        return values;
    }

    static String value(String query) throws SQLException {
        return column(query).get(0);
    }

    /** Calls amp_check_connectivity() and asserts that its report holds the expected text. */
    static String checkConnectivity(String expected) throws SQLException {
        String report = value("SELECT amp_check_connectivity()");
        assertTrue(report, report.contains(expected));
        return report;
    }

    static void putOnHdfs(String path, String content) throws Exception {
        try (OutputStream out = FileSystem.get(new Configuration()).create(new Path(path), true)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
