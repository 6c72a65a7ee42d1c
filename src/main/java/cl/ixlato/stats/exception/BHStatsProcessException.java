/*
 * Checked exception for stats processing failures, carrying a message, a cause, or both.
 */
package cl.ixlato.stats.exception;

public class BHStatsProcessException extends Exception {

    public BHStatsProcessException(String error) {
        super(error);
    }

    public BHStatsProcessException(Throwable cause) {
        super(cause);
    }

    public BHStatsProcessException(String error, Throwable cause) {
        super(error, cause);
    }

}
