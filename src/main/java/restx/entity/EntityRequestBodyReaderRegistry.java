/*
 * Builds body readers for a target type using the shared Jackson mapper; the content type argument
 * plays no part in the choice.
 */
package restx.entity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.base.Optional;

import java.lang.reflect.Type;

public class EntityRequestBodyReaderRegistry {
    private final ObjectMapper mapper;

    public EntityRequestBodyReaderRegistry(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public <T> EntityRequestBodyReader<T> build(Type type, Optional<String> contentType) {
        // Void targets get a reader that never touches the body and yields null.
        if (type == Void.class) {
            return req -> null;
        }
        // The ObjectReader is created once per build and reused by every read.
        final ObjectReader reader = mapper.readerFor(mapper.constructType(type));
        return req -> {
            byte[] body = req.getContentStream().readAllBytes();
            // An empty body reads as null instead of raising a parse error.
            return body.length == 0 ? null : reader.<T>readValue(body);
        };
    }
}
