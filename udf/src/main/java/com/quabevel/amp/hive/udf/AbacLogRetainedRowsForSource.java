/*
 * Hive UDF that, for one batch and source system, copies the rows returned by a caller-supplied
 * rejected-rows SELECT into a table. If that table has rows, it also copies a caller-supplied
 * counters SELECT into a second table. initialize checks the five argument types and keeps their
 * inspectors for evaluate. evaluate opens one JDBC connection, switches it to the working
 * database, reads the batch number from the batch table, and runs every drop, create and count on
 * that connection in a fixed order. The call returns the string Success, and SQL errors surface as
 * UDFArgumentException.
 */
package com.quabevel.amp.hive.udf;

import com.quabevel.amp.hive.udf.core.JdbcBasedHiveUdf;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.IntObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;

@SuppressWarnings("UnusedDeclaration")
@Description(
        name = "amp_abac_log_retained_rows_for_source",
        value = "_FUNC_() - logs retained logs from ABaC system for each mapping run",
        extended = "Example:\n" +
                " > SELECT _FUNC_('batch_table_name', 'source_key', 'sql_select_rejected_rows', 'sql_select_counters');\n"
                + " Success | Failed")
@UDFType(deterministic = false)
public class AbacLogRetainedRowsForSource extends JdbcBasedHiveUdf {
    public static final String RESULT_FAILED = "Failed";
    public static final String RESULT_SUCCESS = "Success";

    public static final String USE_DATABASE = "USE %s";
    public static final String SELECT_BATCH_NUMBER_TEMPLATE = "SELECT batch_number FROM %s";
    /**
     * Both table-name patterns take the batch number first and then the source key, so batch 42
     * and source 7 give T_42_7_abac_counters and T_42_7_abac_retained, and a rerun for the same
     * pair targets the same tables.
     */
    public static final String COUNTERS_TABLE_NAME_PATTERN = "T_%d_%d_abac_counters";
    public static final String RETAINED_TABLE_NAME_PATTERN = "T_%d_%d_abac_retained";
    public static final String DROP_TABLE_IF_EXISTS_TEMPLATE = "DROP TABLE IF EXISTS %s";
    public static final String CREATE_TABLE_FROM_SELECT_TEMPLATE = "CREATE TABLE %s AS %s";
    public static final String DROP_TABLE_TEMPLATE = "DROP TABLE %s";

    private IntObjectInspector intObjectInspector;
    /**
     * Indexed by argument position; slot 2 stays null because the source key is read through
     * intObjectInspector instead.
     */
    private StringObjectInspector[] strInspectors = new StringObjectInspector[5];

    @Override
    public ObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
        initialize();

        // The count is checked before any type check so that the indexed accesses below stay
        // within bounds.
        if (arguments.length != 5) throw new UDFArgumentLengthException("Invalid number of arguments");

        checkArgumentType(arguments[0], 0, String.class);   // Working database name
        checkArgumentType(arguments[1], 1, String.class);   // Temporary batch table name
        checkArgumentType(arguments[2], 2, int.class);      // Source system key
        checkArgumentType(arguments[3], 3, String.class);   // SQL SELECT: Rejected rows
        checkArgumentType(arguments[4], 4, String.class);   // SQL SELECT: Counters

        for (int i : new int[] {0, 1, 3, 4}) strInspectors[i] = (StringObjectInspector)arguments[i];
        intObjectInspector = (IntObjectInspector)arguments[2];

        return PrimitiveObjectInspectorFactory.javaStringObjectInspector;
    }

    @Override
    public Object evaluate(GenericUDF.DeferredObject[] arguments) throws HiveException {
        String result = RESULT_FAILED;

        if (arguments.length != 5) throw new UDFArgumentLengthException("Function accepts exactly four arguments.");
        try (Connection connection = getConnection()) {
            String workingDatabase = strInspectors[0].getPrimitiveJavaObject(arguments[0].get());

            try (Statement statement = connection.createStatement()) {
                // USE changes the default database of this connection, so the unqualified batch,
                // retained and counters table names below resolve in the working database; it must
                // run before any of them.
                statement.execute(String.format(USE_DATABASE, workingDatabase));
            }

            String batchTableName = strInspectors[1].getPrimitiveJavaObject(arguments[1].get());
            // Retrieve batch number from temporary table for use in table names
            int batchNumber = getBatchNumber(connection, batchTableName);

            int sourceKey = intObjectInspector.get(arguments[2].get());

            // Materialize rejected rows
            String retainedTableName = String.format(RETAINED_TABLE_NAME_PATTERN, batchNumber, sourceKey);
            String dropRetainedTableQuery = String.format(DROP_TABLE_IF_EXISTS_TEMPLATE,
                    retainedTableName);
            // Dropping first lets CREATE TABLE AS succeed even when a table left by an earlier run
            // for the same batch and source exists.
            try (Statement dropRetainedStatement = connection.createStatement()) {
                dropRetainedStatement.execute(dropRetainedTableQuery);
            }
            try (Statement createTableStatement = connection.createStatement()) {
                String selectRejectedRowsQuery = strInspectors[3].getPrimitiveJavaObject(arguments[3].get());
                // The caller's SELECT text is appended verbatim, so it must be a complete query,
                // giving for example CREATE TABLE T_42_7_abac_retained AS SELECT ...
                String createTableQuery = String.format(CREATE_TABLE_FROM_SELECT_TEMPLATE,
                        retainedTableName, selectRejectedRowsQuery);
                createTableStatement.execute(createTableQuery);
                // Verify result table is not empty
                int queryResult = 0;
                try (Statement checkTableStatement = connection.createStatement()) {
                    ResultSet resultSet = checkTableStatement.executeQuery(String.format(
                            "SELECT COUNT(*) FROM %s", retainedTableName));
                    // COUNT(*) yields a single row; queryResult stays 0 only if no row comes back
                    // at all.
                    if (resultSet.next()) {
                        queryResult = resultSet.getInt(1);
                    }
                }
                // Returning here still reports Success, and because the counters steps are
                // skipped, a counters table already under that name is neither dropped nor
                // replaced.
                if (queryResult == 0) {
                    // If result table is empty then drop it and skip the counters
                    try (Statement dropRetainStatement = connection.createStatement()) {
                        String dropRetainTableQuery = String.format(DROP_TABLE_TEMPLATE, retainedTableName);
                        dropRetainStatement.execute(dropRetainTableQuery);
                    }
                    return RESULT_SUCCESS;
                }
            }

            // Materialize Counters
            String countersTableName = String.format(COUNTERS_TABLE_NAME_PATTERN, batchNumber, sourceKey);
            try (Statement dropCountersStatement = connection.createStatement()) {
                String dropCountersTableQuery = String.format(DROP_TABLE_IF_EXISTS_TEMPLATE,
                        countersTableName);
                dropCountersStatement.execute(dropCountersTableQuery);
            }
            try (Statement createCountersStatement = connection.createStatement()) {
                String selectCountersQuery = strInspectors[4].getPrimitiveJavaObject(arguments[4].get());
                String createCountersTableQuery = String.format(CREATE_TABLE_FROM_SELECT_TEMPLATE,
                        countersTableName, selectCountersQuery);
                createCountersStatement.execute(createCountersTableQuery);
            }
            result = RESULT_SUCCESS;
        }
        catch (SQLException exc) {
            // Wrapping fits the checked SQLException into evaluate's HiveException signature;
            // try-with-resources has already closed the connection by this point.
            throw new UDFArgumentException(exc);
        }

        return result;
    }

    private int getBatchNumber(Connection connection, String batchTableName) throws SQLException, UDFArgumentException {
        try (Statement statement = connection.createStatement()) {
            // Only the first row's batch_number is used; an empty table raises
            // UDFArgumentException, so no table name is ever built without a batch number.
            ResultSet resultSet = statement.executeQuery(String.format(SELECT_BATCH_NUMBER_TEMPLATE, batchTableName));
            if (resultSet.next()) {
                return resultSet.getInt("batch_number");
            } else throw new UDFArgumentException("Batch number query returned empty result set");
        }
    }

    @Override
    public String getDisplayString(String[] children) {
        return getStandardDisplayString("amp_abac_log_retained_rows_for_source", children);
    }

    private void checkArgumentType(ObjectInspector argument, int argumentIndex, Class<?> expectedArgumentType)
            throws UDFArgumentTypeException {
        // getSimpleName gives String or int, and the comparison ignores case, so only Hive string
        // and int arguments match; types such as varchar or bigint are rejected.
        if (!argument.getTypeName().equalsIgnoreCase(expectedArgumentType.getSimpleName()))
            throw new UDFArgumentTypeException(argumentIndex,
                    String.format("Argument type should be %s. Was supplied %s",
                            expectedArgumentType.getSimpleName(), argument.getTypeName()));
    }
}
