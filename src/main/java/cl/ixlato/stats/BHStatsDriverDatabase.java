/*
 * Turns the manager's counter map and latency queues into rows written through BHStatsDAO. init
 * must run first: it reads the app id and the database properties file, opens a connection pool
 * and builds the DAO. setBHStatsManager must also be called before processCounters, which takes
 * its MathContext from the manager. processCounters resets each counter and turns its count into a
 * per-second rate over the time since the previous run. processDeltaTimes drains and sorts each
 * latency queue, then records min, max, mean and the 25th and 75th percentiles; each method sends
 * its rows in one insert call, skipped when no row was built.
 */
package cl.ixlato.stats;

import cl.ixlato.stats.dao.BHStatsDAO;
import cl.ixlato.stats.dbo.BHStatsLatencyEntry;
import cl.ixlato.stats.dbo.BHStatsThruputEntry;
import cl.ixlato.stats.exception.BHStatsProcessException;
import cl.jm.utils.db.SqlConnectionPool;
import cl.jm.utils.misc.HProperties;
import cl.jm.utils.number.BigDecimalUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BHStatsDriverDatabase implements BHStatsDriverInterface {

   public static final String PROP_APPID = "cl.ixlato.stats.db.appid";
   public static final String PROP_DB_PROP_FILENAME = "cl.ixlato.stats.db.dbPropFilename";

   private static final Logger logger = LoggerFactory.getLogger(BHStatsDriverDatabase.class);
   /**
    * Rounds latency means to NUM_DECIMALS significant digits, half-up; TPS uses the manager's
    * context instead.
    */
   private MathContext mathContext = new MathContext(BHStatsManager.NUM_DECIMALS, RoundingMode.HALF_UP);

   private BHStatsManager manager;

   private BHStatsDAO bhStatsDAO;
   /**
    * Stamped on every entry this driver builds; null until init has run.
    */
   private Integer appId;

   @Override
   public void setBHStatsManager(BHStatsManager statsManager) {
      this.manager = statsManager;
   }

   @Override
   public void init(HProperties props) {

      appId = props.getInteger(PROP_APPID);
      // A missing app id stops init before any database work is attempted.
      if (appId == null) {
         throw new IllegalArgumentException("Missing property " + PROP_APPID);
      }
      logger.info("AppID: " + appId);

      String dbPropFilename = props.getProperty(PROP_DB_PROP_FILENAME);
      // An empty file name is rejected the same way as a missing one.
      if (dbPropFilename == null || dbPropFilename.length() < 1) {
         throw new IllegalArgumentException("Missing property " + PROP_DB_PROP_FILENAME);
      }
      logger.info("Database properties filename: " + dbPropFilename);
      // username... password... etc
      HProperties dbProperties;
      try {
         dbProperties = HProperties.loadProperties(dbPropFilename);
      }
      catch (Exception e1) {
         throw new IllegalArgumentException("Error loading database properties", e1);
      }
      // databaseHost... databaseDriver...
      // pool
      SqlConnectionPool cpool;
      // A pool failure is wrapped as RuntimeException, while a properties-load failure above
      // becomes IllegalArgumentException.
      try {
         cpool = new SqlConnectionPool(dbProperties);
      }
      catch (Exception e) {
         throw new RuntimeException("Error connecting to database", e);
      }
      bhStatsDAO = new BHStatsDAO(cpool, null);

      logger.info("Init OK");
   }

   @Override
   public void processCounters(ConcurrentHashMap<String, AtomicInteger> queue, long queueLastExecutionMilis)
      throws BHStatsProcessException {

      try {

         // The key set is a live, weakly consistent view, so keys added during the loop may or may
         // not be seen.
         Set<String> keys = queue.keySet();

         LinkedList<BHStatsThruputEntry> thruputEntries = new LinkedList<BHStatsThruputEntry>();

         for (String k : keys) {

            AtomicInteger c = queue.get(k);

            // A key removed after the view was taken yields null here and is skipped.
            if (c == null) {
               continue;
            }

            // Reading and zeroing in one atomic step sends increments that land during the flush
            // into the next interval.
            BigDecimal transactionCount = new BigDecimal(c.getAndSet(0));

            // The difference is in milliseconds. For example, 20000 ms becomes 20 s, and 500 counts
            // over 20 s gives 25 TPS.
            BigDecimal deltaTimeMillis =
               new BigDecimal(System.currentTimeMillis() - queueLastExecutionMilis);
            // convert millis -> sec
            BigDecimal deltaTimeSeconds =
               deltaTimeMillis.divide(BigDecimal.valueOf(1000L), manager.getMathContext());

            if (logger.isTraceEnabled()) {
               logger.trace("Delta time sec: " + deltaTimeSeconds + ", counter#" + transactionCount);
            }

            // calcular TPS
            BigDecimal tps = BigDecimal.ZERO;
            // A zero interval (the previous run time equals now) leaves tps at 0, since BigDecimal
            // division by zero throws ArithmeticException.
            if (deltaTimeSeconds.signum() != 0) {
               tps = transactionCount.divide(deltaTimeSeconds, manager.getMathContext());
            }

            BHStatsThruputEntry thruputEntry = new BHStatsThruputEntry();
            thruputEntry.setAppId(appId);
            thruputEntry.setSystemThruputCode(k);
            // The stored value is the rate, not the raw count.
            thruputEntry.setSystemThruputCount(tps);
            thruputEntries.add(thruputEntry);
         }

         if (thruputEntries.size() > 0) {
            bhStatsDAO.insertSystemThruputEntries(thruputEntries);
         }

      }
      catch (Exception e) {
         // Any failure, including the insert, is wrapped; counters read before it are already
         // zeroed.
         throw new BHStatsProcessException("Error al procesar cola de contadores", e);
      }

   }

   @Override
   public void processDeltaTimes(ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>> queue)
      throws BHStatsProcessException {

      // deltas en nanos
      LinkedList<Long> buffer;
      Set<String> keys = queue.keySet();

      LinkedList<BHStatsLatencyEntry> latencyEntries = new LinkedList<BHStatsLatencyEntry>();

      for (String k : keys) {
         ConcurrentLinkedQueue<Long> values = queue.get(k);
         // A key removed concurrently gives null and produces no row.
         if (values == null) {//pudieran haberlo eliminado
            continue;
         }
         // extraer todos los datos
         buffer = new LinkedList<Long>();
         Long aux = null;
         // Polls until the queue is empty; values added after the last poll stay queued for the
         // next run.
         while ((aux = values.poll()) != null) {
            buffer.add(aux);
         }

         Long[] valuesArray = buffer.toArray(new Long[buffer.size()]);

         // NO OLVIDAR!!! ordenar
         Arrays.sort(valuesArray);
         BigDecimal bdAvg = BigDecimalUtils.mean(valuesArray, mathContext);

         // crear registro
         BHStatsLatencyEntry latencyEntry = new BHStatsLatencyEntry();
         latencyEntry.setAppId(appId);
         latencyEntry.setSystemStatsCode(k);
         // Index 0 and the last index are min and max only because the array was sorted. A key
         // with no new samples since the last run still gets a row, filled with zeros.
         if (valuesArray.length > 0) {
            // Values stay in nanoseconds, as the manager records them.
            latencyEntry.setSystemStatsMin(new BigDecimal(valuesArray[0].longValue()));
            latencyEntry.setSystemStatsMax(new BigDecimal(valuesArray[valuesArray.length - 1].longValue()));
            latencyEntry.setSystemStatsAvg(bdAvg);
            latencyEntry.setSystemStatsPct25(percentValue(valuesArray, 25));
            latencyEntry.setSystemStatsPct75(percentValue(valuesArray, 75));
         }
         else {
            latencyEntry.setSystemStatsMin(BigDecimal.ZERO);
            latencyEntry.setSystemStatsMax(BigDecimal.ZERO);
            latencyEntry.setSystemStatsAvg(BigDecimal.ZERO);
            latencyEntry.setSystemStatsPct25(BigDecimal.ZERO);
            latencyEntry.setSystemStatsPct75(BigDecimal.ZERO);
         }

         latencyEntries.add(latencyEntry);

      }

      if (latencyEntries.size() > 0) {
         try {
            // The queues are already drained here, so rows lost to a failed insert are not
            // retried.
            bhStatsDAO.insertSystemLatencyEntries(latencyEntries);
         }
         catch (SQLException e) {
            throw new BHStatsProcessException("Error creating db stats,", e);
         }
      }

   }

   /**
    * Index is percent times count divided by 100, truncated. With 10 values, 25% gives 2.5, so
    * index 2. With 123456 values, index 30864. The clamp keeps the index below the array length.
    */
   private BigDecimal percentValue(Long[] valuesArray, int percent) {
      // The caller guarantees a non-empty array. With 1 value, any percent below 100 gives index
      // 0. With 4 values and percent 100 the index is 4, which the clamp turns into 3.
      int idx =
         BigDecimal.valueOf(percent).multiply(BigDecimal.valueOf(valuesArray.length)).divide(BigDecimal.valueOf(100L), RoundingMode.DOWN).intValue();
      if (idx >= valuesArray.length) {
         idx = valuesArray.length - 1;
      }

      return BigDecimal.valueOf( valuesArray[idx].longValue() );
   }

}
