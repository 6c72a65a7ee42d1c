package cl.ixlato.stats;

import cl.ixlato.stats.conf.BHStatsManagerConf;
import cl.ixlato.stats.exception.BHStatsProcessException;
import cl.jm.utils.exception.InitializationException;
import cl.jm.utils.misc.HProperties;

import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Bitacoreo de eventos de sistema
 * 
 * Se pueden pedir dos cosas...
 * 
 * A) tiempo que demora un sistema, usar start y stop. Esto entregara data al final para
 *    ver promedio, max, min, etc (velas)
 * 
 * B) cuantas veces se ejecuto un evento, usar count.
 *  
 *
 */
public class BHStatsManager {

   private static final Logger logger = LoggerFactory.getLogger(BHStatsManager.class);
   /**
    * Public and not final. Each MathContext is built from this value when its object is created,
    * so changing it later does not affect existing ones.
    */
   public static int NUM_DECIMALS = 4;

   private MathContext mathContext = new MathContext(NUM_DECIMALS, RoundingMode.HALF_UP);

   // Objetos utilizados para sincronizar el acceso a los HashMap, se usan para sincronizar los metodos count, set y stop
   final Object countLock = new Object();

   final Object deltaTimeQueueLock = new Object();

   /**
    * One counter per id; ids are created by count or set and are never removed by this class.
    */
   private ConcurrentHashMap<String, AtomicInteger> counter =
      new ConcurrentHashMap<String, AtomicInteger>();
   /**
    * Stays null until startThreadPool runs. count and set use it to reject calls made before
    * construction has finished.
    */
   private Long counterLastExecutionMilis = null;

   // trackear start times
   // cada thread registrara las partidas
   // para luego asegurarme de terminar en el mismo
   // weak keys, so the entry of a thread that has ended is dropped
   private Map<Thread, HashMap<String, Long>> startTimesByThread =
      Collections.synchronizedMap(new WeakHashMap<Thread, HashMap<String, Long>>());

   private ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>> deltaTimeQueue =
      new ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>>();

   private ScheduledThreadPoolExecutor executor;

   // conf
   private BHStatsManagerConf conf;

   // driver
   private BHStatsDriverInterface statsDriver;

   private int corePoolSize = 2;

   // Singleton
   private static BHStatsManager singleton;

   /**
    * Instancia el executor con 2 hilos
    */
   public BHStatsManager(HProperties props) throws InitializationException {
      if (props == null) {
         throw new IllegalArgumentException("Properties cannot be null");
      }
      // Daemon threads, so the flush tasks never keep the application from exiting.
      executor = new ScheduledThreadPoolExecutor(corePoolSize, new ThreadFactory() {

         @Override
         public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
         }
      });
      initConfiguration(props);
      initDriver();
      startThreadPool();
      // singleton
      singleton = this;
      logger.info("Singleton setted to " + this);
   }

   private void initConfiguration(HProperties props) {
      conf = new BHStatsManagerConf(props);

      // An empty class name falls back to the database driver, the same as a missing one.
      if (conf.getClassName() == null || conf.getClassName().length() < 1) {
         conf.setClassName(BHStatsDriverDatabase.class.getCanonicalName());
         // sin driver usa el default
         logger.info("No driver setted, using default");
      }
      logger.info("Driver " + conf.getClassName());

   }

   @SuppressWarnings("rawtypes")
   private void initDriver() throws InitializationException {
      try {
         logger.info("Initializing driver " + conf.getClassName() + ", configFile " + conf.getConfigFile());
         Class clazz = Class.forName(conf.getClassName());
         statsDriver = (BHStatsDriverInterface) clazz.newInstance();
         statsDriver.setBHStatsManager(this);

         // With no config file the driver is created but init is never called, and the database
         // driver cannot work that way.
         if (conf.getConfigFile() != null) {

            if (conf.getConfigFile().length() > 0) {
               // driver con props
               HProperties driverProps = HProperties.loadProperties(conf.getConfigFile());
               // init
               statsDriver.init(driverProps);
               logger.info("Driver init with properties");
            }
            else {
               // sin props
               statsDriver.init(null);
               logger.info("Driver init WITHOUT properties");
            }
         }

      }
      catch (InstantiationException e) {
         throw new InitializationException("Error initializing stats driver", e);
      }
      catch (IllegalAccessException e) {
         throw new InitializationException("Error initializing stats driver", e);
      }
      catch (Exception e) {
         throw new InitializationException("Error initializing stats driver", e);
      }
   }

   private void startThreadPool() {
      // Procesa cola de contadores y la resetea
      Runnable worker = new Runnable() {

         @Override
         public void run() {
            try {
               if (logger.isDebugEnabled()) {
                  logger.debug("Processing counters");
               }
               processCounters();
            }
            catch (Exception e) {
               logger.error("Error at insert counter stats", e);
            }
         }
      };
      // Counters are flushed every 20 s, starting 20 s after construction.
      executor.scheduleAtFixedRate(worker, 20, 20, TimeUnit.SECONDS);

      // Procesa cola de candles y la resetea
      Runnable workerCandlestick = new Runnable() {

         @Override
         public void run() {
            try {
               if (logger.isDebugEnabled()) {
                  logger.debug("Processing delta times");
               }
               processDeltaTimes();
            }
            catch (Exception e) {
               logger.error("Error at insert BHStats entries", e);
            }
         }
      };
      // Latency samples are processed on their own 20 s schedule. The pool has two threads, so the
      // two tasks can run at the same time.
      executor.scheduleAtFixedRate(workerCandlestick, 20, 20, TimeUnit.SECONDS);

      // Set after scheduling, but the first run comes 20 s later, so the value is in place before
      // processCounters reads it.
      counterLastExecutionMilis = System.currentTimeMillis();

   }

   /**
    * Incrementa en 1 el registro contador indicado por id.
    * @param id 
    */
   public void count(String id) {
      count(id, 1);
   }

   /**
    * Incrementa en quantity el registro contador indicado por id.
    * @param id 
    * @param quantity 
    */
   public void count(String id, int quantity) {
      if (counterLastExecutionMilis == null) {
         throw new IllegalStateException("Stats manager has not been initialized");
      }
      // si el id no existe, se crea
      AtomicInteger c = counter.get(id);
      if (c == null) {
         // Double-checked creation: two threads counting a new id at once end up sharing one
         // AtomicInteger, so neither put overwrites the other's increments.
         synchronized (this.countLock) {
            c = counter.get(id);
            if (c == null) {
               // nuevo id!
               c = new AtomicInteger(0);
               counter.put(id, c);
            }
         }
      }
      c.addAndGet(quantity);
   }

   /**
    * Id contador será igual a quantity
    * @param id 
    * @param quantity 
    */
   public void set(String id, int quantity) {
      if (counterLastExecutionMilis == null) {
         throw new IllegalStateException("Stats manager has not been initialized");
      }
      // si el id no existe, se crea
      AtomicInteger c = counter.get(id);
      if (c == null) {
         synchronized (this.countLock) {
            c = counter.get(id);
            if (c == null) {
               // nuevo id!
               c = new AtomicInteger(0);
               counter.put(id, c);
            }
         }
      }
      // This overwrites whatever was counted since the last flush, and the driver's reset still
      // zeroes it after the flush.
      c.set(quantity);
   }

   /**
    * Registra start time para id. El id debe ser unico
    * @param id 
    */
   public void start(String id) {
      // registrar como start este id deltaTimeQueue
      HashMap<String, Long> values = startTimesByThread.get(Thread.currentThread());
      if (values == null) {
         // primer id de este thread
         values = new HashMap<String, Long>();
         startTimesByThread.put(Thread.currentThread(), values);
      }
      // Calling start again with the same id before stop replaces the earlier start time.
      values.put(id, System.nanoTime());// no se necesita sync, ya que cada thread tiene su propio hashmap
   }

   public void stop(String id) {
      // tomar el start y agrega el delta a la cola de delta time
      Long stop = System.nanoTime();
      // obtener el id
      HashMap<String, Long> values = startTimesByThread.get(Thread.currentThread());
      if (values == null) {
         // error, no se registro start anteriormente
         throw new RuntimeException("No starts registered for this thread");
      }
      // stop does not remove the start time, so a second stop measures from the same start.
      Long start = values.get(id);
      if (start == null) {
         throw new RuntimeException("No start-time registered for " + id);
      }

      // Kept in nanoseconds; the drivers convert it when reporting.
      Long deltaNanos = stop - start;
      // ahora registrar el delta en nanosegundos, para cuando sea promovido a milis se tenga margen...
      ConcurrentLinkedQueue<Long> queue = deltaTimeQueue.get(id);
      if (queue == null) {
         // este es el primer coso con este id, usar sincronizacion
         // usando sincronizacion hasta crearlo
         synchronized (this.deltaTimeQueueLock) {
            // repetir busqueda
            queue = deltaTimeQueue.get(id);
            if (queue == null) {
               // verdaderamente no existe, crearlo
               queue = new ConcurrentLinkedQueue<Long>();
               deltaTimeQueue.put(id, queue);
            }
         }
      }
      // agregar coso a cola
      queue.add(deltaNanos);
   }

   /**
    * Aca se deberian procesar todos los contadores de counter
    * @throws BHStatsProcessException 
    */
   public void processCounters() throws SQLException, BHStatsProcessException {

      // el driver recibe la ejecucion anterior para calcular el tiempo transcurrido
      Long previousExecutionMilis = counterLastExecutionMilis;
      long now = System.currentTimeMillis();
      counterLastExecutionMilis = now;

      // Aca se deberian crear las entradas en bhStatsThruputEntry
      statsDriver.processCounters(counter, previousExecutionMilis != null ? previousExecutionMilis : now);
   }

   /**
    * Aca se deberian procesar todos los tiempos de deltaTimeQueue
    * @throws BHStatsProcessException 
    */
   public void processDeltaTimes() throws SQLException, BHStatsProcessException {

      // Aca se deberian crear las entradas en bhStatsLatencyEntry
      statsDriver.processDeltaTimes(deltaTimeQueue);
   }

   public MathContext getMathContext() {
      return mathContext;
   }

   /**
    * Retorna singleton de BHStats, null si no hay instanciado.
    * @return 
    */
   public static BHStatsManager getSingleton() {
      return singleton;
   }

}
