/*
 * Writes batches of throughput and latency entries to two tables, each call using one pooled
 * connection and one transaction. The constructor fixes both table names, using a built-in default
 * for any name the optional config leaves null. Each insert method takes a connection, turns off
 * auto-commit, adds one batch row per entry, executes, checks each row's result, then commits. On
 * SQLException it rolls back and rethrows. The finally block hands the connection back to the pool
 * on every path.
 */
package cl.ixlato.stats.dao;

import cl.ixlato.stats.dbo.BHStatsLatencyEntry;
import cl.ixlato.stats.dbo.BHStatsThruputEntry;
import cl.jm.utils.db.SqlConnectionPool;
import cl.jm.utils.db.SqlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BHStatsDAO {

    /**
     * Default table names, used for any name the config leaves null.
     */
    private static String TABLE_SYSTEM_STATS_THRUPUT = "system_thruput";
    private static String TABLE_SYSTEM_STATS_LATENCY = "system_stats";

    /**
     * Effective table names, fixed in the constructor and used to build each insert statement.
     */
    private String thruputTableName;
    private String latencyTableName;

    private Logger logger = LoggerFactory.getLogger(BHStatsDAO.class);
    private SqlConnectionPool cpool = null;

    /**
     * A null config, or a config field left null, keeps the matching default; for example, a
     * config with only latencyTableName set gives system_thruput plus that latency name.
     */
    public BHStatsDAO(SqlConnectionPool cpool, SystemStatsDAOConfig config) {
        if (cpool == null) {
            throw new IllegalArgumentException("Connection pool cannot be null");
        }
        this.thruputTableName = TABLE_SYSTEM_STATS_THRUPUT;
        this.latencyTableName = TABLE_SYSTEM_STATS_LATENCY;
        if (config != null) {
            if (config.thruputTableName != null) {
                this.thruputTableName = config.thruputTableName;
            }
            if (config.latencyTableName != null) {
                this.latencyTableName = config.latencyTableName;
            }
        }
        this.cpool = cpool;
    }

    public void insertSystemThruputEntries(List<BHStatsThruputEntry> thruputEntries) throws SQLException {

        Connection conn = null;
        PreparedStatement st = null;

        try {

            if (logger.isDebugEnabled()) {
                logger.debug("Inserting thruput entries in batch: " + thruputEntries.size());
            }

            conn = cpool.getConnection();
            // With auto-commit off the whole batch is one transaction, so a failed row lets the
            // catch block undo every row of this call.
            conn.setAutoCommit(false);

            // The column order here must match the parameter indices bound below: 1 app_id, 2
            // code, 3 count.
            String sql = SqlUtils.getPreparedInsertSql(thruputTableName, new String[]{"app_id", "system_thruput_code", "system_thruput_count"});

            st = conn.prepareStatement(sql);
            for (BHStatsThruputEntry systemStatsThruput : thruputEntries) {
                if (logger.isTraceEnabled()) {
                    logger.trace(systemStatsThruput.toString());
                }
                // getAppId returns an Integer that setInt unboxes, so a null appId throws
                // NullPointerException; the SQLException catch does not handle it, so no rollback
                // runs, though finally still returns the connection.
                st.setInt(1, systemStatsThruput.getAppId());
                st.setString(2, systemStatsThruput.getSystemThruputCode());
                st.setBigDecimal(3, systemStatsThruput.getSystemThruputCount());
                st.addBatch();
            }

            int[] resultIndex = st.executeBatch();

            // A driver may report a row as EXECUTE_FAILED instead of throwing; with results {1,
            // EXECUTE_FAILED} this throws for entry 1 and the catch rolls back both rows.
            for (int i = 0; i < resultIndex.length; i++) {
                if (resultIndex[i] == Statement.EXECUTE_FAILED) {
                    throw new SQLException("Error inserting engine param index " + thruputEntries.get(i));
                }
            }

            conn.commit();

        } catch (SQLException e) {
            try {
                // If getConnection failed, conn is null and this throws NullPointerException,
                // which is swallowed so the original SQLException still propagates.
                conn.rollback();
            } catch (Exception e2) {
            }
            throw e;
        } finally {
            // Runs on every path, including with a null conn when getConnection failed.
            // The statement is closed before its connection goes back to the pool.
            if (st != null) {
                try {
                    st.close();
                } catch (Exception e2) {
                }
            }
            cpool.returnConnection(conn);
        }
    }

    /**
     * Same transaction and cleanup sequence as the throughput insert, but the batch size is logged
     * at info level and a failure is logged before it is rethrown.
     */
    public void insertSystemLatencyEntries(List<BHStatsLatencyEntry> latencyEntries) throws SQLException {

        Connection conn = null;
        PreparedStatement st = null;

        try {

            if (logger.isInfoEnabled()) {
                logger.info("Inserting latency entries in batch: " + latencyEntries.size());
            }

            conn = cpool.getConnection();
            conn.setAutoCommit(false);

            // Seven columns, bound below by indices 1 to 7 in this order; the entry's id and
            // timestamp are not written.
            String sql = SqlUtils.getPreparedInsertSql(latencyTableName,
                    new String[]{"app_id", "system_stats_code",
                        "system_stats_min", "system_stats_max", "system_stats_avg",
                        "system_stats_pct_25", "system_stats_pct_75"});

            st = conn.prepareStatement(sql);

            for (BHStatsLatencyEntry entry : latencyEntries) {

                if (logger.isTraceEnabled()) {
                    logger.trace(entry.toString());
                }

                st.setInt(1, entry.getAppId());
                st.setString(2, entry.getSystemStatsCode());
                st.setBigDecimal(3, entry.getSystemStatsMin());
                st.setBigDecimal(4, entry.getSystemStatsMax());
                st.setBigDecimal(5, entry.getSystemStatsAvg());
                st.setBigDecimal(6, entry.getSystemStatsPct25());
                st.setBigDecimal(7, entry.getSystemStatsPct75());
                st.addBatch();

            }

            int[] resultIndex = st.executeBatch();

            for (int i = 0; i < resultIndex.length; i++) {
                if (resultIndex[i] == Statement.EXECUTE_FAILED) {
                    throw new SQLException("Error inserting latency entry : " + latencyEntries.get(i));
                }
            }

            conn.commit();

        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (Exception e2) {
            }
            logger.error("Error al insertar latency entries", e);
            throw e;
        } finally {
            // The statement is closed before its connection goes back to the pool.
            if (st != null) {
                try {
                    st.close();
                } catch (Exception e2) {
                }
            }
            cpool.returnConnection(conn);
        }
    }

    /**
     * Optional table-name overrides read by the constructor; a null field keeps the default.
     */
    class SystemStatsDAOConfig {

        String thruputTableName;
        String latencyTableName;

    }

}
