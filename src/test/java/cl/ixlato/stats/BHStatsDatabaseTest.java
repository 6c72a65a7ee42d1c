/*
 * Runs the database driver, the manager and the DAO against an in-memory H2 database, and checks
 * what lands in the system_thruput and system_stats tables. The schema script runs once for the
 * class, and both tables are emptied before each test. Helper methods read the tables back over
 * plain JDBC connections opened from the same H2 properties file. Throughput rows come back as
 * code to count, latency rows as code to five values, and every row read is asserted to carry app
 * id 7.
 */
package cl.ixlato.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.ixlato.stats.dao.BHStatsDAO;
import cl.ixlato.stats.dbo.BHStatsThruputEntry;
import cl.jm.utils.db.SqlConnectionPool;
import cl.jm.utils.misc.HProperties;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The database driver and BHStatsDAO on H2 in memory, with src/main/resources/schema.sql loaded.
 */
class BHStatsDatabaseTest {

   /**
    * Connection settings used both by the helpers here and by the DAO's pool in the rollback test.
    */
   private static final String H2_PROPERTIES = "src/test/resources/h2.properties";

   private static Connection connect() throws Exception {
      HProperties db = HProperties.loadProperties(H2_PROPERTIES);
      // A direct JDBC connection, separate from the code under test, used only to set up, clear
      // and read the tables.
      return DriverManager.getConnection(db.getProperty("databaseHost"), db.getProperty("username"),
         db.getProperty("password"));
   }

   @BeforeAll
   static void createSchema() throws Exception {
      try (Connection conn = connect(); Statement st = conn.createStatement()) {
         // RUNSCRIPT is an H2 command that executes schema.sql from the classpath, creating the
         // tables once for all tests.
         st.execute("RUNSCRIPT FROM 'classpath:schema.sql'");
      }
   }

   @BeforeEach
   void emptyTables() throws Exception {
      try (Connection conn = connect(); Statement st = conn.createStatement()) {
         // Clearing both tables before each test lets key sets and emptiness checks reflect only
         // the current test's writes.
         st.execute("DELETE FROM system_thruput");
         st.execute("DELETE FROM system_stats");
      }
   }

   private static Map<String, BigDecimal> thruputRows() throws Exception {
      Map<String, BigDecimal> rows = new HashMap<String, BigDecimal>();
      try (Connection conn = connect(); Statement st = conn.createStatement();
         ResultSet rs = st.executeQuery("SELECT app_id, system_thruput_code, system_thruput_count FROM system_thruput")) {
         while (rs.next()) {
            // Every row must carry app id 7; a row written under another id fails the read itself.
            assertEquals(7, rs.getInt(1));
            rows.put(rs.getString(2), rs.getBigDecimal(3));
         }
      }
      return rows;
   }

   /**
    * code -> min, max, avg, pct 25, pct 75
    */
   private static Map<String, List<BigDecimal>> latencyRows() throws Exception {
      Map<String, List<BigDecimal>> rows = new HashMap<String, List<BigDecimal>>();
      try (Connection conn = connect(); Statement st = conn.createStatement();
         ResultSet rs = st.executeQuery("SELECT app_id, system_stats_code, system_stats_min, system_stats_max,"
            + " system_stats_avg, system_stats_pct_25, system_stats_pct_75 FROM system_stats")) {
         while (rs.next()) {
            assertEquals(7, rs.getInt(1));
            List<BigDecimal> values = new ArrayList<BigDecimal>();
            for (int i = 3; i <= 7; i++) {
               // BigDecimal.equals also compares scale, so stripping trailing zeros lets a column
               // value such as 0.0000 equal BigDecimal.ZERO in the assertions.
               values.add(rs.getBigDecimal(i).stripTrailingZeros());
            }
            rows.put(rs.getString(2), values);
         }
      }
      return rows;
   }

   @Test
   void managerFlushWritesThruputAndLatencyRows() throws Exception {
      BHStatsManager manager = new BHStatsManager(HProperties.loadProperties("src/test/resources/manager.properties"));
      manager.count("login");
      manager.count("login", 4);
      manager.set("queue", 10);
      for (int millis : new int[] {20, 40, 60}) {
         manager.start("query");
         Thread.sleep(millis);
         manager.stop("query");
      }
      manager.processCounters();
      manager.processDeltaTimes();

      // both counters over the same interval of at least 120 ms
      Map<String, BigDecimal> tps = thruputRows();
      assertEquals(Set.of("login", "queue"), tps.keySet());
      // Five logins over at least 0.12 s allow at most 5 / 0.12 ≈ 41.7 per second.
      assertTrue(tps.get("login").doubleValue() <= 5 / 0.12, "login TPS " + tps.get("login"));
      // Queue was set to 10 and login counted to 5 over the same interval, so their rates differ
      // by a factor of 2.
      assertEquals(2.0, tps.get("queue").doubleValue() / tps.get("login").doubleValue(), 0.05);

      List<BigDecimal> query = latencyRows().get("query");
      BigDecimal min = query.get(0), max = query.get(1), avg = query.get(2);
      // Latencies are stored in nanoseconds, so the 20 ms and 60 ms sleeps set lower bounds of
      // 20,000,000 and 60,000,000.
      assertTrue(min.longValue() >= 20_000_000L && max.longValue() >= 60_000_000L, "min, max in ns: " + query);
      assertTrue(min.compareTo(avg) < 0 && avg.compareTo(max) < 0, "avg in ns: " + avg);
      // three samples: index 0 for the 25th percentile, index 2 for the 75th
      assertEquals(min, query.get(3));
      assertEquals(max, query.get(4));
   }

   @Test
   void driverComputesTpsOverTheIntervalAndPercentilesByTruncatedIndex() throws Exception {
      BHStatsDriverDatabase driver = new BHStatsDriverDatabase();
      driver.setBHStatsManager(new BHStatsManager(new HProperties()));
      driver.init(HProperties.loadProperties("src/test/resources/database.properties"));

      ConcurrentHashMap<String, AtomicInteger> counters = new ConcurrentHashMap<String, AtomicInteger>();
      counters.put("login", new AtomicInteger(500));
      counters.put("rare", new AtomicInteger(5));
      // A last execution 20 s ago gives the interval: 500 / 20 = 25 and 5 / 20 = 0.25, written
      // with four decimals.
      driver.processCounters(counters, System.currentTimeMillis() - 20_000L);
      assertEquals(Map.of("login", new BigDecimal("25.0000"), "rare", new BigDecimal("0.2500")), thruputRows());
      // The driver resets each counter to zero after writing it.
      assertEquals(0, counters.get("login").get());

      ConcurrentLinkedQueue<Long> samples = new ConcurrentLinkedQueue<Long>();
      // Adds the 123,456 values from 123,455 down to 0 in descending order, so the driver must
      // sort them before picking percentiles.
      for (long i = 123_455; i >= 0; i--) {
         samples.add(i);
      }
      ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>> queues =
         new ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>>();
      queues.put("query", samples);
      queues.put("idle", new ConcurrentLinkedQueue<Long>());
      driver.processDeltaTimes(queues);

      Map<String, List<BigDecimal>> latency = latencyRows();
      // Mean 123,455 / 2 = 61,727.5 rounds to four digits as 6.173E+4. Truncated indexes give
      // (int) (123,456 × 0.25) = 30,864 and (int) (123,456 × 0.75) = 92,592, which equal the
      // values at those sorted positions.
      assertEquals(List.of(BigDecimal.ZERO, new BigDecimal(123_455), new BigDecimal("6.173E+4"),
         new BigDecimal(30_864), new BigDecimal(92_592)), latency.get("query"));
      // An empty queue still produces a row, with all five values zero.
      assertEquals(List.of(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO),
         latency.get("idle"));
   }

   @Test
   void initRejectsMissingProperties() {
      HProperties props = new HProperties();
      props.setProperty(BHStatsDriverDatabase.PROP_DB_PROP_FILENAME, H2_PROPERTIES);
      // The database properties file alone is not enough; without an app id, init throws.
      assertThrows(IllegalArgumentException.class, () -> new BHStatsDriverDatabase().init(props));

      props.setProperty(BHStatsDriverDatabase.PROP_APPID, "7");
      props.remove(BHStatsDriverDatabase.PROP_DB_PROP_FILENAME);
      // With an app id but no database properties file name, init also throws.
      assertThrows(IllegalArgumentException.class, () -> new BHStatsDriverDatabase().init(props));
   }

   @Test
   void daoRollsBackTheWholeBatchWhenOneRowFails() throws Exception {
      // Builds the DAO on its own pool over the same H2 database, with null as its second
      // argument.
      BHStatsDAO dao = new BHStatsDAO(new SqlConnectionPool(HProperties.loadProperties(H2_PROPERTIES)), null);
      BHStatsThruputEntry good = new BHStatsThruputEntry();
      good.setAppId(7);
      good.setSystemThruputCode("login");
      good.setSystemThruputCount(BigDecimal.ONE);
      BHStatsThruputEntry noCode = new BHStatsThruputEntry();
      noCode.setAppId(7);
      noCode.setSystemThruputCount(BigDecimal.ONE);

      // The entry without a thruput code makes the batch insert fail.
      assertThrows(SQLException.class, () -> dao.insertSystemThruputEntries(List.of(good, noCode)));
      // The table stays empty, including the good entry, so the whole batch is rolled back
      // together.
      assertTrue(thruputRows().isEmpty());
   }
}
