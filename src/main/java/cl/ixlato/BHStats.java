/*
 * Entry point; its main method does nothing when run.
 */
package cl.ixlato;

public class BHStats {

   public static void main(String[] args) {

   }

}
