/*
 * Unchecked wrapper that carries a checked exception as its cause.
 */
package restx.exceptions;

public class WrappedCheckedException extends RuntimeException {
    public WrappedCheckedException(Throwable cause) {
        super(cause);
    }
}
