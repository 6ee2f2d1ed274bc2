/*
 * Response log levels; QUIET stops the server printing that request's access line.
 */
package restx;

public enum RestxLogLevel {
    DEFAULT, QUIET
}
