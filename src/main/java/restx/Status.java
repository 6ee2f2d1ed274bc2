/*
 * Immutable wrapper around a status string, created through the of factory.
 */
package restx;

public class Status {
    public final String status;

    private Status(String status) {
        this.status = status;
    }

    public static Status of(String status) {
        return new Status(status);
    }
}
