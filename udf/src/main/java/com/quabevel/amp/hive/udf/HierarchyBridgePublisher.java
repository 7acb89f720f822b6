/*
 * Hive UDF that runs a series of HiveQL statements over its own JDBC connection to flatten a
 * parent/child member hierarchy into ancestor–descendant bridge rows, then appends them to a stage
 * table. evaluate copies the hierarchy edges into a temporary table and seeds a bucketed temporary
 * work table with self-pairs for root members. It then repeats two or three inserts per depth,
 * each pass ending with a filter-and-swap of the work table, until a pass adds no rows or fifty
 * passes have run. The static builders only return HQL text, while evaluate owns the connection
 * and the order in which statements run. Arguments are read through inspectors stored by
 * initialize, so initialize must run before evaluate.
 */
package com.quabevel.amp.hive.udf;

import com.quabevel.amp.hive.udf.core.JdbcBasedHiveUdf;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.BooleanObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.IntObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;

/**
 * deterministic = false tells Hive not to treat repeated calls with equal arguments as
 * interchangeable, which matters because every call creates, fills and drops tables and writes to
 * the stage table.
 */
@Description(
        name = "amp_publish_hierarchy_bridge",
        value = "_FUNC_(\n"
                + "int hierarchyKey, \n"
                + "String hierarchyId, \n"
                + "String schemaName, \n"
                + "String tableNamePrefix, \n"
                + "String stageTable, \n"
                + "String fieldListSource, \n"
                + "boolean isRecursive, \n"
                + "String levelList, \n"
                + "int typeKey) \n"
                + " - Stages an exploded hierarchy bridge table."
)
@UDFType(deterministic = false, stateful = false)
public class HierarchyBridgePublisher extends JdbcBasedHiveUdf {

    /**
     * Alias given to COUNT(*) in getTableRowCount so the count can be read back by column name.
     */
    private static final String ROW_COUNT_COLUMN_NAME = "row_count";
    /**
     * Session variable queried by determineTableStoredFormat; its length is also used to cut the
     * variable name off the returned text.
     */
    private static final String EXECUTION_ENGINE_VAR_NAME = "hive.execution.engine";
    private static final String TEZ_EXECUTION_ENGINE = "tez";

    /**
     * Appended to both arity errors, in initialize and in evaluate, so either path reports the
     * full nine-argument signature.
     */
    private static final String CORRECT_UDF_SIGNATURE_MESSAGE = "The correct UDF signature is: "
            + "amp_publish_hierarchy_bridge(int hierarchyKey, String hierarchyId, String schemaName, "
            + "String tableNamePrefix, String stageTable, String fieldListSource, boolean isRecursive, "
            + "String levelList, int typeKey)";

    /**
     * Set by initialize on each instance; as transient fields they are excluded from Java
     * serialization of the UDF.
     */
    private transient BooleanObjectInspector booleanOI;
    private transient IntObjectInspector intOI;
    private transient StringObjectInspector stringOI;

    @Override
    public ObjectInspector initialize(ObjectInspector[] inspectors) throws UDFArgumentException {
        initialize();

        if (inspectors.length != 9) {
            throw new UDFArgumentException("Wrong number of parameters. " + CORRECT_UDF_SIGNATURE_MESSAGE);
        }

        // Index 8 alone also accepts VOID, the type of a NULL literal, so typeKey may be passed as
        // NULL; getInt then turns the null into 0.
        ensureValidType(inspectors, 0, PrimitiveCategory.INT);
        ensureValidType(inspectors, 1, PrimitiveCategory.STRING);
        ensureValidType(inspectors, 2, PrimitiveCategory.STRING);
        ensureValidType(inspectors, 3, PrimitiveCategory.STRING);
        ensureValidType(inspectors, 4, PrimitiveCategory.STRING);
        ensureValidType(inspectors, 5, PrimitiveCategory.STRING);
        ensureValidType(inspectors, 6, PrimitiveCategory.BOOLEAN);
        ensureValidType(inspectors, 7, PrimitiveCategory.STRING);
        ensureValidType(inspectors, 8, PrimitiveCategory.INT, PrimitiveCategory.VOID);

        // Only the inspectors at indexes 0, 1 and 6 are stored, and the getters reuse them for
        // every argument of the same kind, e.g. the inspector of argument 1 also reads arguments 2
        // to 5 and 7, and that of argument 0 reads argument 8.
        this.intOI = (IntObjectInspector) inspectors[0];
        this.stringOI = (StringObjectInspector) inspectors[1];
        this.booleanOI = (BooleanObjectInspector) inspectors[6];

        // The result is a plain Java String: either the status literal or the error text built in
        // evaluate.
        return PrimitiveObjectInspectorFactory.javaStringObjectInspector;
    }

    @Override
    public Object evaluate(final DeferredObject[] arguments) throws HiveException {

        // Declared outside the try so the catch block can report the statement being built or run
        // at the failure; it is still empty if getConnection itself fails.
        String query = "";

        if (arguments.length != 9) {
            throw new HiveException("Wrong number of parameters. " + CORRECT_UDF_SIGNATURE_MESSAGE);
        }

        try (Connection connection = getConnection()) {

            int hierarchyKey = getInt(arguments[0]);
            String hierarchyId = getString(arguments[1]);
            String schema = getString(arguments[2]);
            String tableNamePrefix = getString(arguments[3]);
            String stageTable = getString(arguments[4]);
            String fieldListSource = getString(arguments[5]);
            boolean isRecursive = getBoolean(arguments[6]);
            String levelList = getString(arguments[7]);
            int typeKey = getInt(arguments[8]);

            // Level entries are used only when isRecursive is false; each maps a LEVEL_KEY to an
            // order value, and the set is sorted by that value. With levelList '10|1|20|2',
            // currLevelEntry starts as (10,1), so only roots whose LEVEL_KEY is 10 seed the work
            // table.
            SortedSet<Entry<Integer, Integer>> sortedLevelEntries = null;
            Entry<Integer, Integer> currLevelEntry = null;

            if (!isRecursive) {
                sortedLevelEntries = parseLevelsStringIntoSortedSet(levelList);
                // An empty set leaves currLevelEntry null, so roots of every level are seeded and
                // no per-level insert runs in the loop.
                if (!sortedLevelEntries.isEmpty()) {
                    currLevelEntry = sortedLevelEntries.first();
                }
            }

            // Temporary table names combine hierarchyKey with this instance's hashCode, e.g. key 7
            // gives T7_HM_<hash> and T7_EXPLODE_<hash>.
            String suffix = "_" + Integer.toString(this.hashCode());
            final String hierarchyTempTable = "T" + hierarchyKey + "_HM" + suffix;
            final String workTable = "T" + hierarchyKey + "_EXPLODE" + suffix;
            // Source of parent/child edges, resolved as schema.prefix_HIERARCHY_MEMBER; the
            // builders also read prefix_MEMBER and prefix_TYPE_2 from the same schema.
            final String hierarchyTable = schema + "." + tableNamePrefix + "_HIERARCHY_MEMBER";

            try (Statement statement = connection.createStatement()) {
                // Queried before any DDL because the work table's STORED AS clause depends on it.
                String tableStoredFormat = determineTableStoredFormat(statement);

                // The edges copied here form the table that every later insert joins as B.
                query = constructHqlCreateTempHierarchyTable(hierarchyTempTable, hierarchyId, hierarchyTable, schema, 
                    tableNamePrefix, hierarchyKey, typeKey, isRecursive);
                statement.execute(query);

                query = constructHqlCreateWorkTable(workTable, tableStoredFormat);
                statement.execute(query);

                // The setting stays in force on this session for every statement that follows,
                // including all loop passes.
                statement.execute("set hive.vectorized.execution.enabled=false;");
                query = constructHqlInsertRootsToWorkTable(workTable, hierarchyTempTable, currLevelEntry, isRecursive);
                statement.execute(query);

                // Counted after the roots are inserted, so the first pass's delta measures only
                // rows the loop itself adds.
                boolean stopLooping = false;
                int level = 1;
                long rowsBeforeIteration = getTableRowCount(statement, workTable);

                // Each pass adds one depth: level is the parent depth and level + 1 the child
                // depth written by this pass.
                while (!stopLooping) {
                    query = constructHqlInsertToNearestChild(workTable, hierarchyTempTable, level, isRecursive);
                    statement.execute(query);

                    // Must follow the nearest-child insert: its NOT EXISTS guard skips pairs that
                    // statement already wrote, and its CHILD_LEVEL filter keeps it from extending
                    // rows just added at depth level + 1.
                    query = constructHqlInsertFromTopParent(workTable, hierarchyTempTable, level, isRecursive);
                    statement.execute(query);

                    // In non-recursive mode each pass moves to the next listed level by order
                    // value and seeds that level's roots at depth level + 1. With '10|1|20|2',
                    // pass 1 adds roots with LEVEL_KEY 20; pass 2 finds nothing above 2,
                    // currLevelEntry becomes null and no further seeds are added.
                    if (!isRecursive && currLevelEntry != null) {
                        currLevelEntry = queryLevel(sortedLevelEntries, currLevelEntry.getValue());
                        if (currLevelEntry != null) {
                            query = constructHqlInsertIntoWtHighestLevel(workTable, hierarchyTempTable, 
                                level, currLevelEntry.getKey());
                            statement.execute(query);
                        }
                    }

                    // The filter-and-swap comes last in the pass because it replaces the work
                    // table the inserts above write to.
                    query = constructHqlCreateFilteredTmpTableFromWorkTable(workTable);
                    statement.execute(query);

                    switchWorkTable(statement, workTable);

                    // Growth is measured after filtering, so rows dropped by the filter count
                    // against the rows added.
                    long rowsAddedOnIteration = getTableRowCount(statement, workTable) - rowsBeforeIteration;

                    level++;

                    // level is incremented before the check, so at most 50 passes run, and after
                    // the fiftieth pass level is 51 whether or not that pass added rows.
                    stopLooping = rowsAddedOnIteration == 0 || level > 50;
                    rowsBeforeIteration += rowsAddedOnIteration;
                }

                // The cap is reported as a loop in the hierarchy; HiveException is not a
                // SQLException, so it leaves evaluate instead of becoming a returned message, and
                // the stage table is not written.
                if (level > 50) {
                    throw new HiveException("Hierarchy loop encountered while publishing bridge for hierarchy with id = " 
                        + hierarchyId + ". Results not generated.");
                } else {
                    // Reduce-side vectorization is also turned off for the session before the
                    // final insert.
                    statement.execute("set hive.vectorized.execution.reduce.enabled=false;");
                    query = constructHqlInsertIntoStageTable(stageTable, fieldListSource, workTable);
                    statement.execute(query);
                }

                return "Success";
            }
        } catch (SQLException e) {
            // SQL errors from any step, including getConnection, become the return value,
            // combining the message, the full stack trace and the last query text.
            return "\n Message: " + e.getMessage() + "\n Trace: " + ExceptionUtils.getStackTrace(e) 
                + "\n Query: " + query;
        }
    }

    @Override
    public String getDisplayString(String[] children) {
        return getStandardDisplayString("amp_publish_hierarchy_bridge", children);
    }

    private String getString(final DeferredObject object) throws HiveException {
        return this.stringOI.getPrimitiveJavaObject(object.get());
    }

    /**
     * A null value yields 0, so a NULL typeKey or hierarchyKey appears as 0 in the generated HQL.
     */
    private Integer getInt(final DeferredObject object) throws HiveException {
        Object valueObject = object.get();
        if (valueObject == null) return 0;
        return this.intOI.get(valueObject);
    }

    private Boolean getBoolean(final DeferredObject object) throws HiveException {
        return this.booleanOI.get(object.get());
    }

    /**
     * Builds a CREATE TEMPORARY TABLE AS SELECT giving one row per member edge: CHILD_KEY,
     * PARENT_KEY, LEAF_FLAG, WEIGHT_FACTOR defaulting to 1, HIERARCHY_ID as a quoted literal,
     * START_DATETIME, a fixed far-future END_DATETIME, IS_HIST 0, T2_START_DATETIME and LEVEL_KEY.
     * t2 holds the latest START_DATETIME per member in prefix_TYPE_2, and the inner join keeps
     * only members present there. LEAF_FLAG is 1 when the left join to b finds the member nowhere
     * as a parent in this hierarchy. The GROUP BY collapses the duplicates the join to b creates
     * for members with several children.
     */
    static String constructHqlCreateTempHierarchyTable(String hierarchyTempTable, String hierarchyId, 
        String hierarchyTable, String schema, String tableNamePrefix, 
        int hierarchyKey, int typeKey, boolean isRecursive) {

        String alias;
        String joinClause;
        String whereKey;

        // Recursive mode starts from prefix_MEMBER filtered by typeKey and left-joins the
        // hierarchy, so a member of that type with no hierarchy row still appears with a NULL
        // PARENT_KEY and later seeds the work table as a root; non-recursive mode reads only rows
        // of hierarchyKey.
        if (isRecursive) {
            alias = "m";
            joinClause = schema + "." + tableNamePrefix + "_MEMBER m "
                + "ON t2.MEMBER_KEY = " + alias + ".MEMBER_KEY " + "LEFT JOIN " + hierarchyTable + " a " 
                + "ON m.MEMBER_KEY = a.MEMBER_KEY " + "AND a.HIERARCHY_KEY = " + hierarchyKey;
            whereKey = "m.TYPE_KEY = " + typeKey;
        } else {
            alias = "a";
            joinClause = hierarchyTable + " " + alias + " ON t2.MEMBER_KEY = " + alias + ".MEMBER_KEY";
            whereKey = "HIERARCHY_KEY = " + hierarchyKey;
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("CREATE TEMPORARY TABLE ").append(hierarchyTempTable).append(" AS ").append("SELECT ").append(alias)
                .append(".MEMBER_KEY AS CHILD_KEY, ").append("a.PARENT_MEMBER_KEY AS PARENT_KEY, ").
                append("CASE ").append("WHEN ISNULL(b.PARENT_MEMBER_KEY) ").append("THEN 1 ").
                append("ELSE 0 ").append("END AS LEAF_FLAG, ").append("NVL(a.WEIGHT_FACTOR, 1) ").
                append("AS WEIGHT_FACTOR, ").append("'").append(hierarchyId).append("' AS HIERARCHY_ID, ").
                append("a.START_DATETIME,").append(" cast('9999-01-01 00:00:00' as timestamp)").append(" AS END_DATETIME, ").
                append("0 AS IS_HIST, ").append("T2_START_DATETIME, ").append("a.LEVEL_KEY ").append("FROM ").
                append("(SELECT MEMBER_KEY, MAX(START_DATETIME) AS T2_START_DATETIME ").append("FROM ").
                append(schema).append(".").append(tableNamePrefix).append("_TYPE_2 ").
                append("GROUP BY MEMBER_KEY) t2 ").append("INNER JOIN ").append(joinClause).append(" LEFT JOIN ").
                append("(SELECT PARENT_MEMBER_KEY ").append("FROM ").append(hierarchyTable).
                append(" WHERE HIERARCHY_KEY = ").append(hierarchyKey).append(") b ").append("ON ").
                append(alias).append(".MEMBER_KEY = b.PARENT_MEMBER_KEY ").append("WHERE ").
                append(whereKey).append(" GROUP BY ").append(alias)
                .append(".MEMBER_KEY, a.PARENT_MEMBER_KEY, b.PARENT_MEMBER_KEY, ")
                .append("a.WEIGHT_FACTOR, ").append("a.START_DATETIME, T2_START_DATETIME, a.LEVEL_KEY");

        return sb.toString();
    }

    /**
     * The column list matches the pair rows written by every insert; rows are bucketed by
     * PARENT_KEY and stored in the format chosen by determineTableStoredFormat.
     */
    static String constructHqlCreateWorkTable(String workTable, String tableStoredFormat) {
        final StringBuilder sb = new StringBuilder();
        sb.append("CREATE TEMPORARY TABLE ").append(workTable).append(" (").append("PARENT_KEY BIGINT,")
                .append(" CHILD_KEY BIGINT,").append(" PARENT_LEVEL INT,").append(" CHILD_LEVEL INT,")
                .append(" LEAF_FLAG BOOLEAN,").append(" WEIGHT_FACTOR BIGINT,").append(" HIERARCHY_ID STRING,")
                .append(" START_DATETIME TIMESTAMP,").append(" END_DATETIME TIMESTAMP,").append(" IS_HIST INT) ")
                .append("CLUSTERED BY (PARENT_KEY) INTO 32 BUCKETS ").append("STORED AS ").append(tableStoredFormat);

        return sb.toString();
    }

    /**
     * Seeds depth 1 with a self-pair (CHILD_KEY, CHILD_KEY, 1, 1) for each member without a
     * parent. In recursive mode a NULL START_DATETIME falls back to the member's latest TYPE_2
     * start; in non-recursive mode roots are limited to the first listed LEVEL_KEY when a level
     * list was given.
     */
    static String constructHqlInsertRootsToWorkTable(String workTable, String hierarchyTempTable, 
        Entry<Integer, Integer> currLevelEntry, boolean isRecursive) {
        final String startDateTime;
        final String levelKeyString;

        if (isRecursive) {
            startDateTime = "NVL(START_DATETIME, T2_START_DATETIME)";
            levelKeyString = "";
        } else {
            startDateTime = "START_DATETIME";
            levelKeyString = currLevelEntry == null ? "" : " AND LEVEL_KEY = " + currLevelEntry.getKey();
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO TABLE ").append(workTable).append(" SELECT ").append("CHILD_KEY, ")
                .append("CHILD_KEY, ").append("1, ").append("1, ").append("LEAF_FLAG, ").append("WEIGHT_FACTOR, ")
                .append("HIERARCHY_ID, ").append(startDateTime).append(", ").append("END_DATETIME, ").append("IS_HIST ")
                .append("FROM ").append(hierarchyTempTable).append(" WHERE ISNULL(PARENT_KEY)").append(levelKeyString);

        return sb.toString();
    }

    /**
     * Builds one INSERT whose UNION ALL adds, for each work row A whose child has children B, the
     * direct edge (B.PARENT_KEY, B.CHILD_KEY) at depths level and level + 1 with weight A times B,
     * plus a self-pair for each such child at depth level + 1. After seeding root R, pass 1 with
     * child X adds (R, X, 1, 2) and (X, X, 2, 2). The edge branch needs strictly overlapping
     * intervals and skips edges already stored with PARENT_LEVEL equal to A.CHILD_LEVEL; the self
     * branch uses inclusive bounds and skips an existing self-pair with the same start and end.
     * DISTINCT removes repeats when several A rows share a child.
     */
    static String constructHqlInsertToNearestChild(String workTable, String hierarchyTempTable, int level,
            boolean isRecursive) {
        // A child's NULL START_DATETIME falls back to T2_START_DATETIME only in recursive mode,
        // matching the root seed.
        final String startDateTime = isRecursive ? "NVL(B.START_DATETIME, B.T2_START_DATETIME)" : "B.START_DATETIME";
        int childLevel = level + 1;
        final StringBuilder sb = new StringBuilder();

        sb.append("INSERT INTO TABLE ").append(workTable).append(" SELECT DISTINCT PARENT_KEY, ")
                .append("CHILD_KEY, ").append("PARENT_LEVEL, ").append("CHILD_LEVEL, ").append("LEAF_FLAG, ")
                .append("WEIGHT_FACTOR, ").append("HIERARCHY_ID, ").append("START_DATETIME, ").append("END_DATETIME, ")
                .append("IS_HIST ").append("FROM (").append("SELECT ").append("B.PARENT_KEY, ").append("B.CHILD_KEY, ")
                .append(level).append(" AS PARENT_LEVEL, ").append(childLevel).append(" AS CHILD_LEVEL, ")
                .append("B.LEAF_FLAG, ").append("A.WEIGHT_FACTOR * B.WEIGHT_FACTOR AS WEIGHT_FACTOR, ")
                .append("B.HIERARCHY_ID, ").append(startDateTime).append(" AS START_DATETIME, ")
                .append("B.END_DATETIME AS END_DATETIME, ").append("CASE WHEN B.IS_HIST = 1 OR A.IS_HIST = 1 ")
                .append("THEN 1 ").append("ELSE 0 ").append("END AS IS_HIST").append(" FROM ").append(workTable)
                .append(" A ").append("INNER JOIN ").append(hierarchyTempTable).append(" B ")
                .append("ON A.CHILD_KEY = B.PARENT_KEY").append(" WHERE (ISNULL(A.START_DATETIME) OR ")
                .append("A.START_DATETIME < B.END_DATETIME)").append(" AND (ISNULL(B.START_DATETIME) OR ")
                .append("B.START_DATETIME < A.END_DATETIME)").append(" AND NOT EXISTS ")
                .append("(SELECT 1 ").append("FROM ").append(workTable).append(" C")
                .append(" WHERE C.PARENT_KEY = B.PARENT_KEY ").append("AND C.CHILD_KEY = B.CHILD_KEY ")
                .append("AND C.PARENT_LEVEL = A.CHILD_LEVEL)").append(" UNION ALL ")
                .append("SELECT B.CHILD_KEY AS PARENT_KEY, ").append("B.CHILD_KEY AS CHILD_KEY, ")
                .append(childLevel).append(" AS PARENT_LEVEL, ").append(childLevel).append(" AS CHILD_LEVEL, ")
                .append("B.LEAF_FLAG, B.WEIGHT_FACTOR, B.HIERARCHY_ID, ").append("B.START_DATETIME, ")
                .append("B.END_DATETIME, 0 AS IS_HIST ").append("FROM ").append(workTable).append(" A ")
                .append("INNER JOIN ").append(hierarchyTempTable).append(" B ")
                .append("ON A.CHILD_KEY = B.PARENT_KEY ").append("WHERE NVL(A.START_DATETIME, B.END_DATETIME) <= ")
                .append("B.END_DATETIME").append(" AND NVL(B.START_DATETIME, A.END_DATETIME) <= ")
                .append("A.END_DATETIME").append(" AND NOT EXISTS (SELECT 1 ").append("FROM ")
                .append(workTable).append(" C ").append("WHERE C.PARENT_KEY = B.CHILD_KEY ")
                .append("AND C.CHILD_KEY = B.CHILD_KEY ").append("AND NVL(C.START_DATETIME, C.END_DATETIME) = ")
                .append("NVL(B.START_DATETIME, B.END_DATETIME) ").append("AND C.END_DATETIME = B.END_DATETIME)")
                .append(") selected");

        return sb.toString();
    }

    /**
     * Builds the transitive step: each work row A whose CHILD_LEVEL is not level + 1 is extended
     * by one edge B below its child, giving (A.PARENT_KEY, B.CHILD_KEY) with A's parent depth,
     * child depth level + 1 and the product of weights, unless a pair with the same parent, child
     * and PARENT_LEVEL exists. Continuing the example, pass 2 with Y under X extends (R, X, 1, 2)
     * to (R, Y, 1, 3), while (X, X, 2, 2) yields (X, Y, 2, 3), already written by the
     * nearest-child step and so skipped.
     */
    static String constructHqlInsertFromTopParent(String workTable, String hierarchyTempTable, int level,
            boolean isRecursive) {
        final String startDateTime = isRecursive ? "NVL(B.START_DATETIME, B.T2_START_DATETIME)" : "B.START_DATETIME";
        final StringBuilder sb = new StringBuilder();

        sb.append("INSERT INTO TABLE ").append(workTable).append(" SELECT ").append("A.PARENT_KEY, ")
                .append("B.CHILD_KEY, ").append("A.PARENT_LEVEL, ").append(level + 1).append(" AS CHILD_LEVEL,")
                .append(" B.LEAF_FLAG, ").append("A.WEIGHT_FACTOR * B.WEIGHT_FACTOR AS WEIGHT_FACTOR, ")
                .append("B.HIERARCHY_ID, ").append(startDateTime).append(" AS START_DATETIME, ")
                .append("B.END_DATETIME AS END_DATETIME, ").append("CASE WHEN B.IS_HIST = 1 OR A.IS_HIST = 1 ")
                .append("THEN 1 ").append("ELSE 0 ").append("END AS IS_HIST").append(" FROM ")
                .append("(SELECT ").append("PARENT_KEY, ").append("CHILD_KEY, ").append("PARENT_LEVEL, ")
                .append("CHILD_LEVEL, ").append("WEIGHT_FACTOR, ").append("START_DATETIME, ")
                .append("END_DATETIME, ").append("IS_HIST ").append("FROM ").append(workTable)
                .append(" WHERE CHILD_LEVEL != ").append(level + 1).append(" ) A").append(" INNER JOIN ")
                .append(hierarchyTempTable).append(" B").append(" ON A.CHILD_KEY = B.PARENT_KEY")
                .append(" WHERE NVL(A.START_DATETIME, B.END_DATETIME) <= B.END_DATETIME")
                .append(" AND NVL(B.START_DATETIME, A.END_DATETIME) <= A.END_DATETIME")
                .append(" AND NOT EXISTS (SELECT 1 FROM ").append(workTable).append(" C")
                .append(" WHERE C.PARENT_KEY = A.PARENT_KEY ").append("AND C.CHILD_KEY = B.CHILD_KEY ")
                .append("AND C.PARENT_LEVEL = A.PARENT_LEVEL)");

        return sb.toString();
    }

    /**
     * Adds self-pairs at depth level + 1 for root members of the given LEVEL_KEY, so while the
     * loop keeps running the roots of the k-th listed level start at depth k and later passes
     * expand them.
     */
    static String constructHqlInsertIntoWtHighestLevel(String workTable, String hierarchyTempTable, int level, 
        int currLevelKey) {
        final StringBuilder sb = new StringBuilder();

        sb.append("INSERT INTO TABLE ").append(workTable).append(" SELECT CHILD_KEY, ").append("CHILD_KEY, ")
                .append(level + 1).append(" AS PARENT_LEVEL, ").append(level + 1).append(" AS CHILD_LEVEL, ")
                .append("LEAF_FLAG, ").append("WEIGHT_FACTOR, ").append("HIERARCHY_ID, ").append("START_DATETIME, ")
                .append("END_DATETIME, ").append("IS_HIST ").append("FROM ").append(hierarchyTempTable)
                .append(" WHERE ISNULL(PARENT_KEY) ").append("AND LEVEL_KEY = ").append(currLevelKey);

        return sb.toString();
    }

    /**
     * Copies the work table into workTable_NEW, dropping each historical row (IS_HIST 1) that has
     * a current row (IS_HIST 0) with the same parent, child, both depths and START_DATETIME; a row
     * with NULL START_DATETIME never matches the join, so it is kept.
     */
    static String constructHqlCreateFilteredTmpTableFromWorkTable(String workTable) {
        final StringBuilder sb = new StringBuilder();

        sb.append("CREATE TEMPORARY TABLE ").append(workTable).append("_NEW AS")
                .append(" SELECT a.* FROM ").append(workTable).append(" a ")
                .append(" LEFT JOIN ").append(workTable).append(" b ").append("ON a.PARENT_KEY = b.PARENT_KEY ")
                .append("AND a.CHILD_KEY = b.CHILD_KEY ").append("AND a.PARENT_LEVEL = b.PARENT_LEVEL ")
                .append("AND a.CHILD_LEVEL = b.CHILD_LEVEL ")
                .append("AND a.START_DATETIME = b.START_DATETIME ").append("AND b.IS_HIST = 0 ")
                .append(" WHERE a.IS_HIST != 1 ").append(" OR b.IS_HIST IS NULL");

        return sb.toString();
    }

    /**
     * Swaps in the filtered copy: the work table must be renamed away before the copy can take its
     * name, and the old table is dropped only after the copy is in place.
     */
    static void switchWorkTable(Statement statement, String workTable) throws SQLException {
        statement.execute(String.format("ALTER TABLE %s RENAME TO %s_OLD", workTable, workTable));
        statement.execute(String.format("ALTER TABLE %s_NEW RENAME TO %s", workTable, workTable));
        statement.execute(String.format("DROP TABLE %s_OLD", workTable));
    }

    /**
     * Appends the final pairs to the stage table by projecting the caller's field list over a
     * derived table a, whose DISTINCT columns add DISTANCE = CHILD_LEVEL - PARENT_LEVEL, e.g. 2
     * for (R, Y, 1, 3); IS_HIST is not exposed, so fieldListSource can refer only to the listed
     * columns.
     */
    static String constructHqlInsertIntoStageTable(String stageTable, String fieldListSource, String workTable) {
        final StringBuilder sb = new StringBuilder();

        sb.append("INSERT INTO TABLE ").append(stageTable).append(" SELECT ").append(fieldListSource)
                .append(" FROM (SELECT DISTINCT PARENT_KEY, CHILD_KEY, PARENT_LEVEL, CHILD_LEVEL, ")
                .append("CHILD_LEVEL - PARENT_LEVEL AS DISTANCE, LEAF_FLAG, WEIGHT_FACTOR, HIERARCHY_ID, ")
                .append("START_DATETIME, END_DATETIME").append(" FROM ").append(workTable).append(") a");

        return sb.toString();
    }

    /**
     * Parses 'key|order|key|order' text into (LEVEL_KEY, order) entries sorted by order value;
     * null or blank input gives an empty set, which leaves roots unrestricted.
     */
    static SortedSet<Entry<Integer, Integer>> parseLevelsStringIntoSortedSet(final String levelsList) {

        if (isNullOrEmpty(levelsList)) {
            return new TreeSet<>();
        }

        Map<Integer, Integer> levelsMap = new HashMap<>();
        // String.split drops trailing empty strings, so '10|1|' still yields two items.
        String[] delimited = levelsList.split("\\|");

        // An odd count such as '10|1|20', or input made only of separators such as '|', which
        // splits to no items, is rejected with IllegalArgumentException; evaluate does not catch
        // it.
        if (delimited.length == 0 || delimited.length % 2 != 0) {
            throw new IllegalArgumentException("Wrong value for level list. Not all levels has either key and value");
        }

        for (int i = 0; i < delimited.length; i += 2) {
            if (i + 1 < delimited.length) {
                String key = delimited[i];
                String value = delimited[i + 1];

                // A pair with a blank key or value is skipped rather than rejected, e.g. ' |3'
                // adds nothing.
                if (isNullOrEmpty(key) || isNullOrEmpty(value)) {
                    continue;
                }

                // Parts are trimmed before Integer.valueOf, and non-numeric text throws
                // NumberFormatException; a repeated key keeps its last order value because put
                // overwrites.
                levelsMap.put(Integer.valueOf(key.trim()), Integer.valueOf(value.trim()));
            }
        }

        // The comparator looks only at the order value, so keys sharing a value count as one entry
        // and the set keeps whichever HashMap iteration offers first, e.g. '10|1|20|1' leaves a
        // single entry.
        SortedSet<Entry<Integer, Integer>> sortedLevels = new TreeSet<>(new Comparator<Entry<Integer, Integer>>() {
            @Override
            public int compare(Entry<Integer, Integer> l1, Entry<Integer, Integer> l2) {
                return l1.getValue().compareTo(l2.getValue());
            }
        });

        sortedLevels.addAll(levelsMap.entrySet());
        return sortedLevels;
    }

    /**
     * Scans in ascending order and returns the first entry whose order value is strictly greater
     * than startLevel, or null; with (10,1) and (20,2), startLevel 1 gives (20,2) and startLevel 2
     * gives null.
     */
    private static Entry<Integer, Integer> queryLevel(SortedSet<Entry<Integer, Integer>> levelEntries, int startLevel) {
        for (Entry<Integer, Integer> levelEntry : levelEntries) {
            if (levelEntry.getValue() > startLevel) {
                return levelEntry;
            }
        }

        return null;
    }

    /**
     * Returns the table's COUNT(*), or -1 if no row comes back; the count is read before the
     * caller's Statement executes anything else, as JDBC closes a Statement's open ResultSet when
     * it runs again.
     */
    private static long getTableRowCount(Statement statement, String tableName) throws SQLException {
        ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) AS " + ROW_COUNT_COLUMN_NAME + 
            " FROM " + tableName);

        return (resultSet != null && resultSet.next()) ? resultSet.getLong(ROW_COUNT_COLUMN_NAME) : -1;
    }

    /**
     * Asks the session for hive.execution.engine and returns ORC for tez, TEXTFILE for any other
     * engine, and ORC when no row comes back or the text is too short to hold a value.
     */
    private static String determineTableStoredFormat(Statement statement) throws SQLException {
        ResultSet resultSet = statement.executeQuery("SET " + EXECUTION_ENGINE_VAR_NAME);

        String tableStoredFormat = "ORC";

        if (resultSet != null && resultSet.next()) {
            try {
                // Skips the variable name plus one separator character, so
                // 'hive.execution.engine=mr' becomes 'mr' and selects TEXTFILE; a shorter string
                // throws IndexOutOfBoundsException, caught below.
                String executionEngine = resultSet.getString(1)
                        .substring(EXECUTION_ENGINE_VAR_NAME.length() + 1)
                        .toLowerCase();

                if (!executionEngine.equals(TEZ_EXECUTION_ENGINE)) {
                    tableStoredFormat = "TEXTFILE";
                }
            } catch (IndexOutOfBoundsException e) { // NOPMD
                // Do nothing, use the default table stored format
            }
        }

        return tableStoredFormat;
    }

    /**
     * Whitespace-only text counts as empty, so '  ' is treated like null.
     */
    private static boolean isNullOrEmpty(String input) {
        return input == null || input.trim().length() == 0;
    }

    /**
     * Returns when the argument's primitive category equals any allowed one, otherwise throws
     * UDFArgumentException naming the index and the actual and expected categories. A
     * non-primitive inspector, such as one for an array argument, fails the cast with
     * ClassCastException before the check.
     */
    private static void ensureValidType(ObjectInspector[] inspectors,
                                        int index, PrimitiveCategory... possibleCategories)
            throws UDFArgumentException {
        PrimitiveObjectInspector inspector = (PrimitiveObjectInspector) inspectors[index];
        PrimitiveCategory primitiveCategory = inspector.getPrimitiveCategory();

        for (PrimitiveCategory category : possibleCategories) {
            if (primitiveCategory.equals(category)) {
                return;
            }
        }

        throw new UDFArgumentException("Argument of a wrong type passed at index "
                + index + ". Actual type is " + primitiveCategory + " while expected type is one of "
                + Arrays.toString(possibleCategories));
    }
}
