/*
 * Builds response writers by entity type: String values are written as UTF-8 plain text, and any
 * other type is serialized as JSON into the buffered response body. The content type argument
 * plays no part in the choice.
 */
package restx.entity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.base.Optional;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

public class EntityResponseWriterRegistry {
    private final ObjectMapper mapper;

    public EntityResponseWriterRegistry(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public <T> EntityResponseWriter<T> build(Type type, Optional<String> contentType) {
        if (type == String.class) {
            return (value, resp) -> {
                resp.setContentType("text/plain; charset=UTF-8");
                resp.getOutputStream().write(((String) value).getBytes(StandardCharsets.UTF_8));
            };
        }
        // The writer is built once per build call and reused for every response.
        final ObjectWriter writer = mapper.writerFor(mapper.constructType(type));
        return (value, resp) -> {
            resp.setContentType("application/json");
            writer.writeValue(resp.getOutputStream(), value);
        };
    }
}
