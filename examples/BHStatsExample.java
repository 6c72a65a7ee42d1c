import cl.ixlato.stats.BHStatsManager;
import cl.jm.utils.misc.HProperties;

/**
 * An application embedding BHStats: it starts the manager from a properties file, counts and times
 * a few events, waits past the first 20 s flush to the driver and exits.
 *
 * java -cp "target/classes:target/dependency/*" examples/BHStatsExample.java examples/dummy.properties
 */
public class BHStatsExample {

   public static void main(String[] args) throws Exception {
      BHStatsManager stats = new BHStatsManager(HProperties.loadProperties(args[0]));

      for (int i = 0; i < 5; i++) {
         stats.count("example.login");
      }
      stats.count("example.login", 3);
      stats.set("example.queue", 42);

      for (int millis = 10; millis <= 50; millis += 10) {
         stats.start("example.query");
         Thread.sleep(millis);
         stats.stop("example.query");
      }

      System.out.println("Waiting 25 s for the first flush...");
      Thread.sleep(25_000);
   }
}
