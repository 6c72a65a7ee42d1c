/*
 * Stand-in for InitializationException of the outside utility library cl.jm.utils, which no
 * registry serves: only the members that BHStats calls.
 */
package cl.jm.utils.exception;

public class InitializationException extends Exception {

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
