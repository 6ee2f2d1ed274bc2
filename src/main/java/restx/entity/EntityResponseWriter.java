/*
 * Writes a typed entity into a response, setting headers as needed.
 */
package restx.entity;

import java.io.IOException;

import restx.RestxResponse;

public interface EntityResponseWriter<T> {
    void sendResponse(T value, RestxResponse resp) throws IOException;
}
