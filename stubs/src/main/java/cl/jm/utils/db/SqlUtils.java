/*
 * Stand-in for SqlUtils of the outside utility library cl.jm.utils, which no registry serves:
 * only the members that BHStats calls.
 */
package cl.jm.utils.db;

import java.util.Collections;

public class SqlUtils {

    /**
     * INSERT INTO table (c1, c2, ...) VALUES (?, ?, ...), one parameter a column.
     */
    public static String getPreparedInsertSql(String table, String[] columns) {
        return "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
            + String.join(", ", Collections.nCopies(columns.length, "?")) + ")";
    }
}
