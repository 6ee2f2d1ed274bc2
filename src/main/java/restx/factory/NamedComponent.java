/*
 * Immutable triple of a component, its name and its priority; Factory.find sorts its results by
 * this priority, lowest number first.
 */
package restx.factory;

public final class NamedComponent<T> {
    private final Name<T> name;
    private final int priority;
    private final T component;

    public NamedComponent(Name<T> name, int priority, T component) {
        this.name = name;
        this.priority = priority;
        this.component = component;
    }

    public Name<T> getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public T getComponent() {
        return component;
    }
}
