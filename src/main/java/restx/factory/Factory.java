/*
 * Dependency container in which machines name the components they can build, and find() builds
 * every match after resolving each engine's bill of materials recursively. Built components are
 * cached by name in the warehouse, an insertion-ordered map, so each name is built once and later
 * finds reuse it. The constructor registers the factory itself as a component named FACTORY, then
 * appends any FactoryMachine components the initial machines can build. The public methods
 * synchronize on the factory, and the nested find calls made by build run on the same thread and
 * reenter that lock.
 */
package restx.factory;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Factory {
    private final List<FactoryMachine> machines = new ArrayList<>();
    private final Map<Name<?>, BoundlessComponentBox<?>> warehouse = new LinkedHashMap<>();

    public Factory(Iterable<? extends FactoryMachine> machines) {
        Iterables.addAll(this.machines, machines);
        this.machines.add(new SingletonFactoryMachine<>(0, new NamedComponent<>(Name.of(Factory.class, "FACTORY"), 0, this)));
        // Machines that are themselves components are found once, through the machines present at
        // this point, and appended; machines those new ones could provide are not searched for
        // again.
        for (NamedComponent<FactoryMachine> machine : find(Query.byClass(FactoryMachine.class))) {
            this.machines.add(machine.getComponent());
        }
    }

    public synchronized <T> List<NamedComponent<T>> find(Query<T> query) {
        List<NamedComponent<T>> found = new ArrayList<>();
        for (FactoryMachine machine : ImmutableList.copyOf(machines)) {
            for (Name<T> name : machine.nameBuildableComponents(query.componentClass)) {
                if (!query.name.isPresent() || query.name.get().equals(name)) {
                    // Every match is built, including ones the caller may ignore. If two machines
                    // offer the same name, the warehouse hands back whichever box was built first,
                    // so that component appears twice in the result.
                    found.add(build(machine.getEngine(name)));
                }
            }
        }
        // Stable sort by ascending priority, so lower numbers come first and ties keep machine
        // order; for example, priorities 5, 0, 0 come out as 0, 0, 5.
        found.sort(Comparator.comparingInt(NamedComponent::getPriority));
        return found;
    }

    public synchronized ImmutableList<FactoryMachine> getMachines() {
        return ImmutableList.copyOf(machines);
    }

    public synchronized ImmutableList<BoundlessComponentBox<?>> getWarehouse() {
        return ImmutableList.copyOf(warehouse.values());
    }

    @SuppressWarnings("unchecked")
    private <T> NamedComponent<T> build(StdMachineEngine<T> engine) {
        BoundlessComponentBox<?> box = warehouse.get(engine.getName());
        if (box == null) {
            Map<Query<?>, List<NamedComponent<?>>> materials = new HashMap<>();
            for (Query<?> query : engine.getBillOfMaterial().getQueries()) {
                List<NamedComponent<?>> found = new ArrayList<>(find(query));
                // An optional query with no match is still stored as an empty list, so
                // SatisfiedBOM.getOne can return absent for it.
                if (found.isEmpty() && query.mandatory) {
                    throw new IllegalStateException("can't build " + engine.getName() + ": nothing builds " + query + ", which it needs");
                }
                materials.put(query, found);
            }
            // The box is stored only after the engine returns, so a build that throws leaves no
            // entry and is attempted again on the next find.
            box = engine.newComponent(new SatisfiedBOM(materials));
            warehouse.put(engine.getName(), box);
        }
        // The unchecked cast relies on a Name<T> key only ever mapping to a box built by a
        // StdMachineEngine<T>.
        return (NamedComponent<T>) box.pick();
    }

    /**
     * Query by class, optionally narrowed to one exact name; mandatory makes Factory.build fail
     * when nothing matches. Query has no equals override, so SatisfiedBOM lookups must use the
     * same instance that was listed in the bill of materials.
     */
    public static final class Query<T> {
        private final Class<T> componentClass;
        private final Optional<Name<T>> name;
        private final boolean mandatory;

        private Query(Class<T> componentClass, Optional<Name<T>> name, boolean mandatory) {
            this.componentClass = componentClass;
            this.name = name;
            this.mandatory = mandatory;
        }

        public static <T> Query<T> byClass(Class<T> componentClass) {
            return new Query<>(componentClass, Optional.<Name<T>>absent(), false);
        }

        public static <T> Query<T> byName(Name<T> name) {
            return new Query<>(name.getClazz(), Optional.of(name), false);
        }

        public Query<T> mandatory() {
            return new Query<>(componentClass, name, true);
        }

        public Query<T> optional() {
            return new Query<>(componentClass, name, false);
        }

        @Override
        public String toString() {
            return name.isPresent() ? name.get().toString() : componentClass.getName();
        }
    }
}
