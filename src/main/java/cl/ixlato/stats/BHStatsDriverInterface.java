package cl.ixlato.stats;

import cl.ixlato.stats.exception.BHStatsProcessException;
import cl.jm.utils.misc.HProperties;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public interface BHStatsDriverInterface {

   /**
    * The manager calls this before init, with itself as the argument.
    */
   public void setBHStatsManager(BHStatsManager statsManager);

   /**
    * props is null when the configured file name is empty. init is not called at all when no file
    * is configured.
    */
   public void init(HProperties props);

   /**
    * Aca se deberian crear las entradas en bhStatsThruputEntry
    * 
    * @param queue
    * @param queueLastExecutionMilis
    * @throws BHStatsProcessException
    */
   public void processCounters(ConcurrentHashMap<String, AtomicInteger> queue, long queueLastExecutionMilis)
      throws BHStatsProcessException;

   /**
    * Aca se deberian calcular los candles por c/type en bhStats y crear las entradas
    * en bhStatsLatencyEntry
    * 
    * @param queue
    * @throws BHStatsProcessException 
    */
   public void processDeltaTimes(ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>> queue)
      throws BHStatsProcessException;

}
