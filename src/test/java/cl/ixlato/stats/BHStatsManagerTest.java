/*
 * Checks BHStatsManager against a driver that extends the dummy driver and records what it
 * receives. Each manager is built from properties naming the driver class and an optional config
 * file. The tests then read back the driver instance the manager created through a static field.
 * The tests cover counting and setting with reset on flush, start/stop timing, when the driver's
 * init runs and with which properties, and the exceptions raised by a bad configuration.
 */
package cl.ixlato.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.ixlato.stats.conf.BHStatsManagerConf;
import cl.ixlato.stats.exception.BHStatsProcessException;
import cl.jm.utils.exception.InitializationException;
import cl.jm.utils.misc.HProperties;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class BHStatsManagerTest {

   /**
    * The Dummy driver, keeping what the manager hands it so that the tests can read it back.
    */
   public static class RecordingDriver extends BHStatsDriverDummy {

      static RecordingDriver last;
      boolean initialized;
      HProperties initProps;
      Map<String, Integer> counters;

      public RecordingDriver() {
         // The manager creates the driver from its class name, so the constructor records each new
         // instance for the tests to reach.
         last = this;
      }

      @Override
      public void init(HProperties props) {
         initialized = true;
         initProps = props;
         super.init(props);
      }

      @Override
      public void processCounters(ConcurrentHashMap<String, AtomicInteger> queue, long queueLastExecutionMilis)
         throws BHStatsProcessException {
         // Copies the values before super.processCounters, because the dummy resets them, as the
         // second flush in the first test shows.
         counters = new HashMap<String, Integer>();
         queue.forEach((k, v) -> counters.put(k, v.get()));
         super.processCounters(queue, queueLastExecutionMilis);
      }
   }

   private static HProperties props(String className, String configFile) {
      HProperties props = new HProperties();
      // A null argument leaves the key absent, which the init test distinguishes from an empty
      // string.
      if (className != null) {
         props.setProperty(BHStatsManagerConf.DRIVER_CLASSNAME, className);
      }
      if (configFile != null) {
         props.setProperty(BHStatsManagerConf.DRIVER_CONFIGFILE, configFile);
      }
      return props;
   }

   @Test
   void countsAndSetsAreFlushedToTheDriverWhichResetsThem() throws Exception {
      // Takes a snapshot of the live threads so the ones the manager starts can be isolated
      // afterwards.
      Set<Thread> threads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
      BHStatsManager manager = new BHStatsManager(props(RecordingDriver.class.getName(), ""));
      // The constructor registers the new manager as the singleton.
      assertSame(manager, BHStatsManager.getSingleton());
      // the flush threads must not keep the application running
      Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
      started.removeAll(threads);
      assertFalse(started.isEmpty());
      assertTrue(started.stream().allMatch(Thread::isDaemon), started.toString());

      manager.count("login");
      manager.count("login", 4);
      manager.count("queue", 3);
      // set overwrites the earlier count of 3, so queue flushes as 10, not 13, while login sums 1
      // + 4 = 5.
      manager.set("queue", 10);
      manager.processCounters();
      assertEquals(Map.of("login", 5, "queue", 10), RecordingDriver.last.counters);

      manager.processCounters();
      // Keys stay after a flush, but their values are reset to zero.
      assertEquals(Map.of("login", 0, "queue", 0), RecordingDriver.last.counters);
   }

   @Test
   void startStopTimesAnEventOnItsOwnThread() throws Exception {
      BHStatsManager manager = new BHStatsManager(props(RecordingDriver.class.getName(), ""));
      manager.start("query");
      Thread.sleep(30);
      manager.stop("query");
      manager.processDeltaTimes();
      // getLastAvg is in milliseconds, so a 30 ms sleep gives an average of at least 30.
      assertTrue(RecordingDriver.last.getLastAvg() >= 30, "average in ms: " + RecordingDriver.last.getLastAvg());

      // stop for a name that was never started throws.
      assertThrows(RuntimeException.class, () -> manager.stop("never started"));
      // Stopping query on a pool thread, where no start was made, also fails, and get wraps the
      // failure in ExecutionException.
      CompletableFuture<Void> otherThread = CompletableFuture.runAsync(() -> manager.stop("query"));
      assertThrows(ExecutionException.class, otherThread::get);
   }

   @Test
   void driverInitFollowsTheConfigFileProperty() throws Exception {
      new BHStatsManager(props(RecordingDriver.class.getName(), null));
      // With no config file property, the driver's init is never called.
      assertFalse(RecordingDriver.last.initialized);

      new BHStatsManager(props(RecordingDriver.class.getName(), ""));
      assertTrue(RecordingDriver.last.initialized);
      // An empty config file name still calls init, but with null properties.
      assertNull(RecordingDriver.last.initProps);

      new BHStatsManager(props(RecordingDriver.class.getName(), "src/test/resources/database.properties"));
      // A file path makes init receive the loaded properties.
      assertEquals("7", RecordingDriver.last.initProps.getProperty(BHStatsDriverDatabase.PROP_APPID));
   }

   @Test
   void badConfigurationFailsTheStart() {
      // Null properties are rejected before any driver is loaded.
      assertThrows(IllegalArgumentException.class, () -> new BHStatsManager(null));
      // An unknown driver class and an unreadable config file both surface as
      // InitializationException.
      assertThrows(InitializationException.class,
         () -> new BHStatsManager(props("cl.ixlato.stats.NoSuchDriver", "")));
      assertThrows(InitializationException.class,
         () -> new BHStatsManager(props(RecordingDriver.class.getName(), "src/test/resources/missing.properties")));
   }
}
