/*
 * Typed identity of a component, made of a class and a string name, and used as the warehouse key;
 * two names are equal only when both parts match exactly.
 */
package restx.factory;

import java.util.Objects;

public final class Name<T> {
    private final Class<T> clazz;
    private final String name;

    private Name(Class<T> clazz, String name) {
        this.clazz = clazz;
        this.name = name;
    }

    public static <T> Name<T> of(Class<T> clazz, String name) {
        return new Name<>(clazz, name);
    }

    public Class<T> getClazz() {
        return clazz;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Uses exact class equality, not assignability, so Name.of(Object.class, "x") and
        // Name.of(String.class, "x") are different keys.
        return o instanceof Name && clazz.equals(((Name<?>) o).clazz) && name.equals(((Name<?>) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clazz, name);
    }

    @Override
    public String toString() {
        return clazz.getName() + "#" + name;
    }
}
