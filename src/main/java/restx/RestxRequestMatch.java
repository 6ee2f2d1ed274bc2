/*
 * Holds the path parameters captured when an endpoint pattern matched; names that were not
 * captured give absent.
 */
package restx;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

public class RestxRequestMatch {
    private final ImmutableMap<String, String> pathParams;

    public RestxRequestMatch(ImmutableMap<String, String> pathParams) {
        this.pathParams = pathParams;
    }

    public Optional<String> getPathParam(String name) {
        return Optional.fromNullable(pathParams.get(name));
    }
}
