/*
 * A route first reports whether it matches a request, then handles it using the captured match.
 */
package restx;

import com.google.common.base.Optional;

import java.io.IOException;

public interface RestxRoute {
    Optional<RestxRequestMatch> match(RestxRequest req);

    void handle(RestxRequestMatch match, RestxRequest req, RestxResponse resp) throws IOException;
}
