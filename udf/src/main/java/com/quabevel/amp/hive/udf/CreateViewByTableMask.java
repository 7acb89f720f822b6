/*
 * Hive UDF that builds and runs a CREATE VIEW in the working database. The view body is a UNION
 * ALL of SELECT * over every table in the landing database whose name matches a caller-supplied
 * mask. initialize requires four string arguments. evaluate opens a JDBC connection,
 * composeCreateViewQuery lists the matching tables with SHOW TABLES and assembles the statement
 * text, and evaluate then executes that text on the same connection. All identifiers are
 * backtick-quoted by quoteIdentifier, and a mask that matches no table raises
 * UDFArgumentException.
 */
package com.quabevel.amp.hive.udf;

import com.quabevel.amp.hive.udf.core.JdbcBasedHiveUdf;

import java.sql.Connection;
import java.sql.PreparedStatement;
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
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;

@SuppressWarnings("UnusedDeclaration")
@Description(
        name = "amp_create_view_by_table_mask",
        value = "_FUNC_() - Creates view from tables which names match user supplied mask",
        extended = "Example:\n"
                + " > SELECT _FUNC_('view_name', 'working_db_name', 'table_name_mask', 'landing_db_name');\n"
                + " Success | Failed")
@UDFType(deterministic = false)
public class CreateViewByTableMask extends JdbcBasedHiveUdf {
    public static final String RESULT_FAILED = "Failed";
    public static final String RESULT_SUCCESS = "Success";

    /**
     * The mask is bound as a statement parameter for the ? placeholder, while the database name is
     * formatted in already quoted.
     */
    public static final String SHOW_TABLES_QUERY_TEMPLATE = "SHOW TABLES IN %s ?";
    public static final String CREATE_VIEW_TEMPLATE = "CREATE VIEW %s.%s AS ";
    public static final String UNION_ALL_TEMPLATE = " UNION ALL ";
    public static final String MATCHING_TABLES_SELECT_TEMPLATE = "SELECT * FROM %s.%s";

    /**
     * Positions are: 0 view name, 1 working database, 2 table name mask, 3 landing database.
     */
    private StringObjectInspector[] stringObjectInspectors = new StringObjectInspector[4];

    @Override
    public ObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
        initialize();

        if (arguments.length != 4) {
            throw new UDFArgumentLengthException("Function accepts exactly four arguments.");
        }

        for (int i = 0; i < arguments.length; i++) {
            ObjectInspector argument = arguments[i];
            // Compares the Hive type name to String without regard to case, so only string
            // arguments pass.
            if (!argument.getTypeName().equalsIgnoreCase(String.class.getSimpleName())) {
                throw new UDFArgumentTypeException(i,
                        String.format("Argument type should be %s. Was supplied %s",
                                String.class.getSimpleName(), argument.getTypeName()));
            }
            stringObjectInspectors[i] = (StringObjectInspector)argument;
        }

        return PrimitiveObjectInspectorFactory.javaStringObjectInspector;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public Object evaluate(GenericUDF.DeferredObject[] arguments) throws HiveException {
        if (arguments.length != 4)
            throw new UDFArgumentLengthException("Function accepts exactly four arguments.");

        String result = RESULT_FAILED;

        try (Connection connection = getConnection()) {
            // result holds the composed CREATE VIEW text until execution succeeds, and is then
            // replaced by Success.
            result = composeCreateViewQuery(arguments, connection);
            // Execute CREATE VIEW statement
            try (Statement statement = connection.createStatement()) {
                statement.execute(result);
                result = RESULT_SUCCESS;
            }
        }
        catch (SQLException exc) {
            // A UDFArgumentException from composeCreateViewQuery is not an SQLException and
            // propagates unwrapped; only JDBC errors are wrapped here.
            throw new UDFArgumentException(exc);
        }

        return result;
    }

    private String composeCreateViewQuery(GenericUDF.DeferredObject[] arguments, Connection connection)
            throws SQLException, HiveException {
        String resultViewName = stringObjectInspectors[0].getPrimitiveJavaObject(arguments[0].get());
        String workingDbName = stringObjectInspectors[1].getPrimitiveJavaObject(arguments[1].get());
        String tableNameMask = stringObjectInspectors[2].getPrimitiveJavaObject(arguments[2].get());
        String landingDbName = stringObjectInspectors[3].getPrimitiveJavaObject(arguments[3].get());
        String quotedLandingDbName = quoteIdentifier(landingDbName);

        StringBuilder createViewQuery;
        try (PreparedStatement statement = connection.prepareStatement(String.format(SHOW_TABLES_QUERY_TEMPLATE,
                quotedLandingDbName))) {
            statement.setString(1, tableNameMask);
            ResultSet resultSet = statement.executeQuery();
            // Example: view v in database work over tables t1 and t2 of database land gives CREATE
            // VIEW `work`.`v` AS SELECT * FROM `land`.`t1` UNION ALL SELECT * FROM `land`.`t2`.
            createViewQuery = new StringBuilder(String.format(CREATE_VIEW_TEMPLATE, quoteIdentifier(workingDbName),
                    quoteIdentifier(resultViewName)));

            boolean isNotFirst = false;
            while (resultSet.next()) {
                // UNION ALL goes only between branches and never before the first one, which is
                // what isNotFirst tracks.
                if (isNotFirst) createViewQuery.append(UNION_ALL_TEMPLATE);

                createViewQuery.append(String.format(MATCHING_TABLES_SELECT_TEMPLATE, quotedLandingDbName,
                        quoteIdentifier(resultSet.getString(1))));

                isNotFirst = true;
            }
            // If isNotFirst is still false here, the result set was empty; failing now avoids
            // executing a CREATE VIEW with no body.
            if(!isNotFirst) {
                throw new UDFArgumentException(String.format("No tables were found for supplied name mask '%s'",
                        tableNameMask));
            }
        }
        return createViewQuery.toString();
    }

    /**
     * Wraps the name in backticks and doubles any embedded backticks, so a name such as a`b
     * becomes `a``b` and stays one identifier; name must not be null.
     */
    private static String quoteIdentifier(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    @Override
    public String getDisplayString(String[] children) {
        return getStandardDisplayString("amp_create_view_by_table_mask", children);
    }
}
