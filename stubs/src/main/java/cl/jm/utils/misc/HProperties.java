/*
 * Stand-in for HProperties of the outside utility library cl.jm.utils, which no registry serves:
 * only the members that BHStats calls.
 */
package cl.jm.utils.misc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HProperties extends Properties {

    /**
     * The value of key as an Integer, null when the key is missing.
     */
    public Integer getInteger(String key) {
        String value = getProperty(key);
        return value == null ? null : Integer.valueOf(value.trim());
    }

    /**
     * Loads a properties file from the file system.
     */
    public static HProperties loadProperties(String filename) throws IOException {
        HProperties props = new HProperties();
        try (InputStream in = new FileInputStream(filename)) {
            props.load(in);
        }
        return props;
    }
}
