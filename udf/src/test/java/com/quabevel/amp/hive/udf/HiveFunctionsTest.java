/*
 * Calls the shipped Hive functions through SQL on one host started for the whole class on binary
 * port 10000. The databases landing and work are created once, in startHost. All tests share that
 * host, so each one creates tables under its own names. Queries go through HiveHostSupport's
 * execute, column and value, where value is the first column of the first row. When a function
 * call fails, the driver reports it to the test as an SQLException, which assertThrows catches.
 */
package com.quabevel.amp.hive.udf;

import static com.quabevel.amp.hive.udf.HiveHostSupport.checkConnectivity;
import static com.quabevel.amp.hive.udf.HiveHostSupport.column;
import static com.quabevel.amp.hive.udf.HiveHostSupport.execute;
import static com.quabevel.amp.hive.udf.HiveHostSupport.putOnHdfs;
import static com.quabevel.amp.hive.udf.HiveHostSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The functions as users call them, through JDBC against HiveServer2 in binary transport mode.
 */
public class HiveFunctionsTest {
    /**
     * The first %s is put in unquoted as a boolean and the second inside quotes as the level list.
     * The tests fill them with "true" and "", or "false" and "10|1|20|2|30|3".
     */
    private static final String BRIDGE_CALL = "SELECT amp_publish_hierarchy_bridge(1, 'H1', 'work', 'geo', "
            + "'work.bridge_stage', 'PARENT_KEY, CHILD_KEY, PARENT_LEVEL, CHILD_LEVEL, DISTANCE', %s, '%s', 5)";

    @BeforeClass
    public static void startHost() throws Exception {
        // No transport property is set in this class, so the host keeps binary mode on
        // HiveServer2's default port 10000.
        HiveHostSupport.start("jdbc:hive2://localhost:10000/");
        execute("CREATE DATABASE landing", "CREATE DATABASE work");
    }

    @Test
    public void uniqueNumberIsDistinctPerRow() throws Exception {
        execute("CREATE TABLE work.rows_for_numbers (id INT)",
                "INSERT INTO work.rows_for_numbers VALUES (1), (2), (3), (4), (5), (6)");
        List<String> numbers = column("SELECT amp_unique_number() FROM work.rows_for_numbers");
        assertEquals(6, numbers.size());
        // The HashSet drops duplicates, so a size of 6 proves that each of the six rows got a
        // different number.
        assertEquals(6, new HashSet<>(numbers).size());
    }

    @Test
    public void orderingHelperAddsOrSubtracts() throws Exception {
        // The expected values are 5×10^19 plus 5 for false and minus 5 for true. A NULL input
        // gives SQL NULL, which getString returns as Java null.
        assertEquals("50000000000000000005", value("SELECT amp_number_ordering_helper(5, false)"));
        assertEquals("49999999999999999995", value("SELECT amp_number_ordering_helper(5, true)"));
        assertNull(value("SELECT amp_number_ordering_helper(CAST(NULL AS BIGINT), false)"));
    }

    @Test
    public void connectivityCheckConnectsWithSettingsFromAmpConf() throws Exception {
        // With only the shared amp.conf, the report must echo its plain setting. It must show
        // neither the password value written here nor the metastore connection password line.
        putOnHdfs("/amp/amp.conf", "amp.test.origin=shared\namp.hive.password=amp-secret\n");
        String report = checkConnectivity("Result: Success!");
        assertTrue(report, report.contains("amp.test.origin=shared\n"));
        assertFalse(report, report.contains("amp-secret"));
        assertFalse(report, report.contains("javax.jdo.option.ConnectionPassword=mine"));

        // A per-user amp.conf under /user/<process user> then replaces the shared one rather than
        // merging with it. Its key appears in the report and the shared file's key no longer does.
        putOnHdfs("/user/" + System.getProperty("user.name") + "/amp.conf", "amp.test.user.origin=user\n");
        report = checkConnectivity("Result: Success!");
        assertTrue(report, report.contains("amp.test.user.origin=user\n"));
        assertFalse(report, report.contains("amp.test.origin"));
    }

    @Test
    public void viewUnionsEveryTableThatMatchesTheMask() throws Exception {
        execute("CREATE TABLE landing.sales_1 (id INT)", "CREATE TABLE landing.sales_2 (id INT)",
                "CREATE TABLE landing.returns_1 (id INT)", "INSERT INTO landing.sales_1 VALUES (1), (2)",
                "INSERT INTO landing.sales_2 VALUES (3)", "INSERT INTO landing.returns_1 VALUES (9)");
        // The mask sales_% selects sales_1 and sales_2 but not returns_1, so the view holds rows
        // 1, 2 and 3 and never 9.
        assertEquals("Success",
                value("SELECT amp_create_view_by_table_mask('v_sales', 'work', 'sales_%', 'landing')"));
        assertEquals(List.of("1", "2", "3"), column("SELECT id FROM work.v_sales ORDER BY id"));

        // A mask that matches no table makes the function fail, and the driver passes that failure
        // on as an SQLException.
        SQLException noMatch = assertThrows(SQLException.class,
                () -> value("SELECT amp_create_view_by_table_mask('v_none', 'work', 'none_%', 'landing')"));
        assertTrue(noMatch.getMessage(), noMatch.getMessage().contains("No tables were found for supplied name mask"));

        // Names and the mask are data: a reserved word as database name, a quote in the mask.
        execute("CREATE DATABASE `order`", "CREATE TABLE `order`.sales_3 (id INT)", "INSERT INTO `order`.sales_3 VALUES (4)");
        // The test's own SQL needs backquotes around order, but the function receives the name as
        // a plain string argument and still builds and queries the view.
        assertEquals("Success", value("SELECT amp_create_view_by_table_mask('v_sales', 'order', 'sales_%', 'order')"));
        assertEquals(List.of("4"), column("SELECT id FROM `order`.v_sales"));
        SQLException quoteInMask = assertThrows(SQLException.class,
                () -> value("SELECT amp_create_view_by_table_mask('v_quote', 'work', 'sales\\'_%', 'landing')"));
        assertTrue(quoteInMask.getMessage(), quoteInMask.getMessage().contains("No tables were found"));
    }

    @Test
    public void abacKeepsRejectedRowsAndCountersOnlyWhenThereAreRejectedRows() throws Exception {
        execute("CREATE TABLE work.batch (batch_number INT)", "INSERT INTO work.batch VALUES (42)",
                "CREATE TABLE work.rejected (id INT, reason STRING)",
                "INSERT INTO work.rejected VALUES (1, 'bad'), (2, 'worse')");
        // The result tables are named T_<batch>_<source>_abac_*: batch 42 is read from work.batch
        // and the source id is 7, giving T_42_7_abac_retained and T_42_7_abac_counters.
        assertEquals("Success", value("SELECT amp_abac_log_retained_rows_for_source('work', 'batch', 7, "
                + "'SELECT * FROM work.rejected', 'SELECT COUNT(*) AS rejected_count FROM work.rejected')"));
        assertEquals(List.of("bad", "worse"), column("SELECT reason FROM work.T_42_7_abac_retained ORDER BY reason"));
        assertEquals("2", value("SELECT rejected_count FROM work.T_42_7_abac_counters"));

        // With source 8, the filter id > 5 selects no rejected rows, so neither table may be
        // created. SHOW TABLES lists names in lower case, hence the lower-case names below.
        assertEquals("Success", value("SELECT amp_abac_log_retained_rows_for_source('work', 'batch', 8, "
                + "'SELECT * FROM work.rejected WHERE id > 5', 'SELECT COUNT(*) AS rejected_count FROM work.rejected')"));
        List<String> tables = column("SHOW TABLES IN work");
        assertFalse(tables.toString(), tables.contains("t_42_8_abac_retained"));
        assertFalse(tables.toString(), tables.contains("t_42_8_abac_counters"));
    }

    @Test
    public void hierarchyBridgeHoldsEveryAncestorDescendantPair() throws Exception {
        // 1 -> (2 -> (4, 5), 3 -> 6); level keys 10, 20, 30.
        execute("CREATE TABLE work.geo_HIERARCHY_MEMBER (MEMBER_KEY BIGINT, PARENT_MEMBER_KEY BIGINT, "
                        + "HIERARCHY_KEY INT, WEIGHT_FACTOR BIGINT, START_DATETIME TIMESTAMP, LEVEL_KEY INT)",
                "CREATE TABLE work.geo_TYPE_2 (MEMBER_KEY BIGINT, START_DATETIME TIMESTAMP)",
                "CREATE TABLE work.geo_MEMBER (MEMBER_KEY BIGINT, TYPE_KEY INT)",
                "CREATE TABLE work.bridge_stage (PARENT_KEY BIGINT, CHILD_KEY BIGINT, PARENT_LEVEL INT, "
                        + "CHILD_LEVEL INT, DISTANCE INT)",
                "INSERT INTO work.geo_HIERARCHY_MEMBER VALUES (1, NULL, 1, 1, '2020-01-01 00:00:00', 10), "
                        + "(2, 1, 1, 1, '2020-01-01 00:00:00', 20), (3, 1, 1, 1, '2020-01-01 00:00:00', 20), "
                        + "(4, 2, 1, 1, '2020-01-01 00:00:00', 30), (5, 2, 1, 1, '2020-01-01 00:00:00', 30), "
                        + "(6, 3, 1, 1, '2020-01-01 00:00:00', 30)",
                "INSERT INTO work.geo_TYPE_2 SELECT MEMBER_KEY, START_DATETIME FROM work.geo_HIERARCHY_MEMBER",
                "INSERT INTO work.geo_MEMBER SELECT MEMBER_KEY, 5 FROM work.geo_HIERARCHY_MEMBER");
        // Each entry is parent, child, parent level, child level and distance. Levels are the
        // ranks 1 to 3 of level keys 10, 20 and 30, and every member also pairs with itself at
        // distance 0. For example, 1 4 1 3 2 is root 1 at level 1 and member 4 at level 3, two
        // steps apart.
        List<String> expected = List.of("1 1 1 1 0", "1 2 1 2 1", "1 3 1 2 1", "1 4 1 3 2", "1 5 1 3 2",
                "1 6 1 3 2", "2 2 2 2 0", "2 4 2 3 1", "2 5 2 3 1", "3 3 2 2 0", "3 6 2 3 1", "4 4 3 3 0",
                "5 5 3 3 0", "6 6 3 3 0");
        // concat_ws joins the five columns with spaces and ORDER BY sorts the joined strings, so
        // the rows come back in the same order as the expected list.
        String stage = "SELECT concat_ws(' ', cast(PARENT_KEY AS STRING), cast(CHILD_KEY AS STRING), "
                + "cast(PARENT_LEVEL AS STRING), cast(CHILD_LEVEL AS STRING), cast(DISTANCE AS STRING)) AS pair "
                + "FROM work.bridge_stage ORDER BY pair";

        // The first run passes true with an empty level list. The second run, after the stage is
        // truncated, passes false with the explicit list 10→1, 20→2, 30→3, and both runs must fill
        // the stage with exactly the same rows.
        assertEquals("Success", value(String.format(BRIDGE_CALL, "true", "")));
        assertEquals(expected, column(stage));

        execute("TRUNCATE TABLE work.bridge_stage");
        assertEquals("Success", value(String.format(BRIDGE_CALL, "false", "10|1|20|2|30|3")));
        assertEquals(expected, column(stage));

        // A list with an odd number of items, where key 20 has no rank, is rejected by the parser.
        // The test calls the parser directly, without going through Hive.
        IllegalArgumentException oddLevelList = assertThrows(IllegalArgumentException.class,
                () -> HierarchyBridgePublisher.parseLevelsStringIntoSortedSet("10|1|20"));
        assertTrue(oddLevelList.getMessage().startsWith("Wrong value for level list"));
    }
}
