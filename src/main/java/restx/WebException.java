/*
 * Unchecked exception carrying the HTTP status that the server sends back; without a message, the
 * status's enum name becomes the message.
 */
package restx;

import restx.http.HttpStatus;

public class WebException extends RuntimeException {
    private final HttpStatus status;

    public WebException(HttpStatus status) {
        this(status, status.name());
    }

    public WebException(HttpStatus status, String message) {
        super(message);
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }
}
