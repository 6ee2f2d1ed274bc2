/*
 * Source of components that lists the names it can build for a class and supplies the engine for a
 * name.
 */
package restx.factory;

import java.util.Set;

public interface FactoryMachine {
    <T> Set<Name<T>> nameBuildableComponents(Class<T> componentClass);

    <T> StdMachineEngine<T> getEngine(Name<T> name);
}
