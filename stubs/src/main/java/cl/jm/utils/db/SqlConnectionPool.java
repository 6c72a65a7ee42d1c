/*
 * Stand-in for SqlConnectionPool of the outside utility library cl.jm.utils, which no registry
 * serves: only the members that BHStats calls, with the pooling handed on to HikariCP.
 */
package cl.jm.utils.db;

import cl.jm.utils.misc.HProperties;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

public class SqlConnectionPool {

    private final HikariDataSource dataSource;

    /**
     * Keys: databaseDriver (JDBC driver class), databaseHost (the JDBC URL), username, password.
     */
    public SqlConnectionPool(HProperties props) {
        HikariConfig config = new HikariConfig();
        config.setDriverClassName(props.getProperty("databaseDriver"));
        config.setJdbcUrl(props.getProperty("databaseHost"));
        config.setUsername(props.getProperty("username"));
        config.setPassword(props.getProperty("password"));
        dataSource = new HikariDataSource(config);
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Hands the connection back to the pool; null is ignored.
     */
    public void returnConnection(Connection conn) {
        if (conn == null) {
            return;
        }
        try {
            conn.close();
        } catch (SQLException e) {
            // the pool evicts a connection it cannot take back
        }
    }
}
