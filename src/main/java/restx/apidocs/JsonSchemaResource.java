/*
 * Turns a fully qualified class name into a Jackson JSON schema generated with the injected
 * ObjectMapper, or absent when no class resolves. If the name is not found, the lookup replaces
 * the last dot with '$' and tries again, so nested classes written with dots still resolve.
 */
package restx.apidocs;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jsonSchema.JsonSchema;
import com.fasterxml.jackson.module.jsonSchema.JsonSchemaGenerator;
import com.google.common.base.Optional;

public class JsonSchemaResource {
    private final ObjectMapper mapper;

    public JsonSchemaResource(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public Optional<JsonSchema> getJsonSchema(String fqcn) throws JsonMappingException {
        Optional<Class<?>> type = findClass(fqcn);
        return type.isPresent() ? Optional.of(new JsonSchemaGenerator(mapper).generateSchema(type.get())) : Optional.<JsonSchema>absent();
    }

    private static Optional<Class<?>> findClass(String schemaKey) {
        try {
            // Passing false skips static initialization, so probing a name runs none of the
            // class's static code.
            return Optional.<Class<?>>of(Class.forName(schemaKey, false, JsonSchemaResource.class.getClassLoader()));
        } catch (ClassNotFoundException e) {
            // Example: a.B.C fails, so a.B$C is tried, then a$B$C; once no dot is left the result
            // is absent.
            int lastDot = schemaKey.lastIndexOf('.');
            return lastDot < 0 ? Optional.<Class<?>>absent()
                    : findClass(schemaKey.substring(0, lastDot) + '$' + schemaKey.substring(lastDot + 1));
        }
    }
}
