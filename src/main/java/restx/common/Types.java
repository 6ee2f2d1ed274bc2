/*
 * Static helper that builds a parameterized reflection Type, e.g. List of String, through
 * Jackson's default TypeFactory.
 */
package restx.common;

import com.fasterxml.jackson.databind.type.TypeFactory;

import java.lang.reflect.Type;

public final class Types {
    private Types() {
    }

    public static <T> Type newParameterizedType(Class<?> rawType, Class<?>... arguments) {
        return TypeFactory.defaultInstance().constructParametricType(rawType, arguments);
    }
}
