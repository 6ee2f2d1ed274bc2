/*
 * Maps raw parameter strings to typed values via the string converter; a null value stays null
 * rather than being converted.
 */
package restx.endpoint;

import restx.converters.MainStringConverter;

public class EndpointParameterMapperRegistry {
    private final MainStringConverter converter;

    public EndpointParameterMapperRegistry(MainStringConverter converter) {
        this.converter = converter;
    }

    public <T> T map(String value, Class<T> type) {
        return value == null ? null : converter.convert(value, type);
    }
}
