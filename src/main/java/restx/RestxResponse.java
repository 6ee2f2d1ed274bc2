/*
 * Buffers the response body in memory while status, log level and headers are set on the wrapped
 * exchange. close sends the status and headers, then the buffered bytes, then ends the exchange.
 * Since nothing reaches the client before close, reset can discard a partly written body and
 * replace it, as error handling does.
 */
package restx;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import restx.http.HttpStatus;

public class RestxResponse {
    private final HttpExchange exchange;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private HttpStatus status = HttpStatus.OK;
    private RestxLogLevel logLevel = RestxLogLevel.DEFAULT;

    public RestxResponse(HttpExchange exchange) {
        this.exchange = exchange;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public void setStatus(HttpStatus status) {
        this.status = status;
    }

    public RestxLogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(RestxLogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setContentType(String contentType) {
        exchange.getResponseHeaders().set("Content-Type", contentType);
    }

    public void addCookie(String name, String value) {
        // Each call adds another Set-Cookie header, scoped to the root path and marked HttpOnly;
        // name and value are not escaped.
        exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/; HttpOnly");
    }

    public OutputStream getOutputStream() {
        return body;
    }

    public void reset() {
        body.reset();
    }

    public void close() throws IOException {
        // A length of -1 tells HttpServer there is no body; otherwise the exact buffered size is
        // sent.
        exchange.sendResponseHeaders(status.getCode(), body.size() == 0 ? -1 : body.size());
        if (body.size() > 0) {
            exchange.getResponseBody().write(body.toByteArray());
        }
        exchange.close();
    }
}
