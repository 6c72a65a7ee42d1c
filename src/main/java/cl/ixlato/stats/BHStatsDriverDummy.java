/*
 * Implements the driver contract by logging instead of storing: init only logs. processCounters
 * logs each counter and resets it to zero. processDeltaTimes drains each key's latency queue, logs
 * its mean in nanoseconds and milliseconds, and keeps the last millisecond mean in lastAvg for the
 * getter.
 */
package cl.ixlato.stats;

import cl.ixlato.stats.exception.BHStatsProcessException;
import cl.jm.utils.misc.HProperties;
import cl.jm.utils.number.BigDecimalUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Dummy, logea a la consola
 *
 */
public class BHStatsDriverDummy implements BHStatsDriverInterface {

   private static final Logger logger = LoggerFactory.getLogger(BHStatsDriverDummy.class);
   private final MathContext mathContext = new MathContext(BHStatsManager.NUM_DECIMALS, RoundingMode.HALF_UP);
   private BHStatsManager manager;

   /**
    * Overwritten for each key, so after a run it holds the mean of whichever key the map iterated
    * last.
    */
   private Long lastAvg = 0L;

   @Override
   public void setBHStatsManager(BHStatsManager statsManager) {
      this.manager = statsManager;
   }

   @Override
   public void init(HProperties props) {

      logger.info("Init ok");
   }

   @Override
   public void processCounters(ConcurrentHashMap<String, AtomicInteger> queue, long queueLastExecutionMilis)
      throws BHStatsProcessException {

      logger.info("LastExect: " + queueLastExecutionMilis);

      // Reading and zeroing each counter in one atomic step both logs and resets it, so a count
      // made during the flush goes into the next interval instead of being lost.
      for (String key : queue.keySet()) {
         logger.info(key + " = " + queue.get(key).getAndSet(0));
      }
   }

   @Override
   public void processDeltaTimes(ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>> queue)
      throws BHStatsProcessException {

      // deltas en nanos
      LinkedList<Long> buffer;
      Set<String> keys = queue.keySet();

      for (String k : keys) {
         ConcurrentLinkedQueue<Long> values = queue.get(k);
         // A key removed concurrently gives null and is skipped.
         if (values == null) {//pudieran haberlo eliminado
            continue;
         }
         // extraer todos los datos
         buffer = new LinkedList<Long>();
         Long aux = null;
         // Drains only what is present at the time; later values wait for the next run.
         while ((aux = values.poll()) != null) {
            buffer.add(aux);
         }

         Long[] valuesArray = buffer.toArray(new Long[buffer.size()]);

         // NO OLVIDAR!!! ordenar
         Arrays.sort(valuesArray);
         // Uses this class's own half-up context, not the manager's.
         BigDecimal bdAvg = BigDecimalUtils.mean(valuesArray, mathContext);

         // longValue drops the fraction, and toMillis truncates too: a mean of 1,999,999 ns logs
         // as 1 ms.
         Long nanos = bdAvg.longValue();
         Long millis = TimeUnit.NANOSECONDS.toMillis(nanos);
         lastAvg = millis;

         logger.info("deltatime nanos: " + nanos + " deltatime millis:" + millis);
      }

   }

   /**
    * Returns 0 until processDeltaTimes has seen at least one key.
    */
   public Long getLastAvg() {
      return lastAvg;
   }

   public void setLastAvg(Long lastAvg) {
      this.lastAvg = lastAvg;
   }
}
