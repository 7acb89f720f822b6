/*
 * Hive UDF that returns a diagnostic text report. It first tries to open a JDBC connection through
 * the inherited getConnection and run a trivial query. It then appends every key of the inherited
 * hiveConf with its value. Any failure on the connection path is caught and written into the
 * report together with its stack trace, so the call itself still returns a string.
 */
package com.quabevel.amp.hive.udf;

import com.quabevel.amp.hive.udf.core.ConfigurationProperties;
import com.quabevel.amp.hive.udf.core.JdbcBasedHiveUdf;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

/**
 * Tests if UDF can establish JDBC connection. Outputs the Hive configuration, with hidden values and passwords masked.
 */
@UDFType(deterministic = false)
public class CheckConnectivity extends JdbcBasedHiveUdf {

    @Override
    public ObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
        initialize();
        return PrimitiveObjectInspectorFactory.javaStringObjectInspector;
    }

    @Override
    public Object evaluate(GenericUDF.DeferredObject[] arguments) throws HiveException {
        StringBuilder sb = new StringBuilder();
        sb.append("Cached message: 1");
        sb.append("\n");
        try (Connection connection = getConnection()) {
            Statement statement = connection.createStatement();
            // rs.next() is not checked, since selecting a single constant yields one row; on
            // success the report gets Result: Success!.
            ResultSet rs = statement.executeQuery("SELECT 'Success!'");
            rs.next();
            sb.append("Result: " + rs.getString(1));
            sb.append("\n");
        } catch (Throwable exc) {
            System.err.println(exc.getMessage());
            sb.append("Error message: ").append(exc.getMessage());
            sb.append("\n");
            sb.append("Trace: ");
            // get stack trace as a string
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exc.printStackTrace(pw);
            sb.append("\n");
            sb.append(sw.toString());
            sb.append("\n");
        }

        sb.append("Hive Config: ");
        sb.append("\n");

        HiveConf sessionConf = SessionState.getSessionConf();
        for (String key : hiveConf.keySet()) {
            // A value is masked when the session configuration marks its key hidden or when the
            // key is one of the two AMP password properties; the hidden list comes from the
            // session conf, while the printed values come from hiveConf.
            boolean hidden = sessionConf.isHiddenConfig(key)
                    || key.equals(ConfigurationProperties.AMP_DB_PASSWORD)
                    || key.equals(ConfigurationProperties.SSL_TRUST_STORE_PASS);
            sb.append(key).append("=").append(hidden ? "(hidden)" : hiveConf.get(key));
            sb.append("\n");
        }

        return sb.toString();
    }

    @Override
    public String getDisplayString(String[] children) {
        return getStandardDisplayString("amp_check_connectivity", children);
    }
}
