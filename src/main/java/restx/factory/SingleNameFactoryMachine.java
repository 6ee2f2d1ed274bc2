/*
 * Machine that wraps one engine and offers the engine's name for any requested class the engine's
 * class can be assigned to, including its supertypes and interfaces.
 */
package restx.factory;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class SingleNameFactoryMachine<C> implements FactoryMachine {
    private final int priority;
    private final StdMachineEngine<C> engine;

    public SingleNameFactoryMachine(int priority, StdMachineEngine<C> engine) {
        this.priority = priority;
        this.engine = engine;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Set<Name<T>> nameBuildableComponents(Class<T> componentClass) {
        // Example: an engine named with ArrayList answers queries for ArrayList, List and Object,
        // but not for String.
        return componentClass.isAssignableFrom(engine.getName().getClazz())
                ? ImmutableSet.of((Name<T>) engine.getName()) : ImmutableSet.<Name<T>>of();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> StdMachineEngine<T> getEngine(Name<T> name) {
        // Ignores the name and returns its only engine, relying on callers to pass a name it
        // listed.
        return (StdMachineEngine<T>) engine;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (priority " + priority + ") builds " + engine.getName();
    }
}
