/*
 * Reads a request's body and turns it into a typed entity.
 */
package restx.entity;

import java.io.IOException;

import restx.RestxRequest;

public interface EntityRequestBodyReader<T> {
    T readBody(RestxRequest req) throws IOException;
}
