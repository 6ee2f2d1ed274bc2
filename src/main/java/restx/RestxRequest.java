/*
 * Wraps a JDK HttpServer exchange as a read-only request view exposing the method, path, query and
 * cookie lookups, and the body stream. Query and cookie lookups share one parser, which returns
 * the value of the first name=value pair whose name matches exactly.
 */
package restx;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.sun.net.httpserver.HttpExchange;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class RestxRequest {
    private final HttpExchange exchange;

    public RestxRequest(HttpExchange exchange) {
        this.exchange = exchange;
    }

    public String getHttpMethod() {
        return exchange.getRequestMethod();
    }

    /**
     * The path comes back decoded and without the query string.
     */
    public String getRestxPath() {
        return exchange.getRequestURI().getPath();
    }

    /**
     * The raw query is used so each value is percent-decoded once, here; names are compared
     * undecoded, so an encoded name won't match.
     */
    public Optional<String> getQueryParam(String name) {
        return find(exchange.getRequestURI().getRawQuery(), "&", name, true);
    }

    /**
     * Only the first Cookie header is searched, and cookie values are not URL-decoded.
     */
    public Optional<String> getCookieValue(String name) {
        return find(exchange.getRequestHeaders().getFirst("Cookie"), ";", name, false);
    }

    public InputStream getContentStream() {
        return exchange.getRequestBody();
    }

    /**
     * A null input acts as empty and gives absent. A pair without '=' matches with an empty value,
     * and the split limit of 2 keeps later '=' signs, e.g. 'a=b=c' gives 'b=c' for name 'a'.
     */
    private static Optional<String> find(String pairs, String separator, String name, boolean urlEncoded) {
        for (String pair : Splitter.on(separator).trimResults().omitEmptyStrings().split(pairs == null ? "" : pairs)) {
            String[] parts = pair.split("=", 2);
            String value = parts.length == 2 ? parts[1] : "";
            if (parts[0].equals(name)) {
                return Optional.of(urlEncoded ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
            }
        }
        return Optional.absent();
    }
}
