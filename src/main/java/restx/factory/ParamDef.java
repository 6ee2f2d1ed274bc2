/*
 * Pairs a parameter name with its full generic type, which is captured by an anonymous
 * TypeReference subclass as in the routers.
 */
package restx.factory;

import restx.common.TypeReference;

public class ParamDef<T> {
    private final TypeReference<T> type;
    private final String name;

    private ParamDef(TypeReference<T> type, String name) {
        this.type = type;
        this.name = name;
    }

    public static <T> ParamDef<T> of(TypeReference<T> type, String name) {
        return new ParamDef<>(type, name);
    }
}
