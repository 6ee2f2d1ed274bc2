/*
 * Machine that builds nothing: it names no component for any class, so Factory.find never asks it
 * for an engine, and a direct getEngine call fails with IllegalArgumentException.
 */
package restx.factory;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class NoopFactoryMachine implements FactoryMachine {
    public static final NoopFactoryMachine INSTANCE = new NoopFactoryMachine();

    @Override
    public <T> Set<Name<T>> nameBuildableComponents(Class<T> componentClass) {
        return ImmutableSet.of();
    }

    @Override
    public <T> StdMachineEngine<T> getEngine(Name<T> name) {
        throw new IllegalArgumentException("NoopFactoryMachine builds nothing, not " + name);
    }

    @Override
    public String toString() {
        return "NoopFactoryMachine";
    }
}
