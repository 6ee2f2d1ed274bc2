/*
 * Converts strings to target types through the injected Jackson mapper's convertValue, which
 * throws IllegalArgumentException on failure.
 */
package restx.converters;

import com.fasterxml.jackson.databind.ObjectMapper;

public class MainStringConverter {
    private final ObjectMapper mapper;

    public MainStringConverter(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public <T> T convert(String value, Class<T> type) {
        return mapper.convertValue(value, type);
    }
}
