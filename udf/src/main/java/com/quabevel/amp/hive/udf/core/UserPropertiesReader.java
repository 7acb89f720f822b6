/*
 * Copies the entries of a Java properties file from the default Hadoop file system into a caller's
 * map. It prefers the per-user file under the user's home directory and falls back to a shared
 * file.
 */
package com.quabevel.amp.hive.udf.core;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class UserPropertiesReader {
    private static final String CONFIG_FILE_PATH = "hdfs:///user/%s/amp.conf";
    private static final String DEFAULT_CONFIG_FILE_PATH = "hdfs:///amp/amp.conf";

    public static void read(String username, Map<String, String> destination) {
        try {
            InputStream input;
            Path path = new Path(String.format(CONFIG_FILE_PATH, username));
            FileSystem fs = FileSystem.get(new Configuration());

            if (!fs.exists(path)) {
                Path defaultAmpConf = new Path(DEFAULT_CONFIG_FILE_PATH);
                if (!fs.exists(defaultAmpConf)) {
                    // If neither file exists, the method returns and leaves the destination
                    // unchanged.
                    return;
                }
                input = fs.open(defaultAmpConf);
            } else {
                input = fs.open(path);
            }

            Properties properties = new Properties();
            // Try-with-resources closes the stream even when load throws.
            try (InputStream in = input) {
                properties.load(in);
            }

            for (Object propertyName : properties.keySet()) {
                // Existing keys in the destination are overwritten, and values are stored as
                // strings.
                destination.put(propertyName.toString(), String.valueOf(properties.get(propertyName)));
            }
        } catch (Exception exc) {
            // Any failure, including an I/O error, is rethrown unchecked, so callers get no
            // checked exception.
            throw new RuntimeException(exc);
        }
    }

}
