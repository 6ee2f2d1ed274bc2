/*
 * Holds the results of an engine's bill-of-materials queries and is passed to doNewComponent. The
 * map is keyed by the very Query instances that were run, and each list keeps Factory.find's
 * priority order.
 */
package restx.factory;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;

public class SatisfiedBOM {
    private final Map<Factory.Query<?>, List<NamedComponent<?>>> materials;

    public SatisfiedBOM(Map<Factory.Query<?>, List<NamedComponent<?>>> materials) {
        this.materials = materials;
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<NamedComponent<T>> getOne(Factory.Query<T> query) {
        // Only queries from the engine's bill of materials are keys, and Factory.build stores an
        // empty list for any that matched nothing, so those come back absent.
        List<NamedComponent<?>> found = materials.get(query);
        // Picks the first entry, which is the one with the lowest priority number.
        return found.isEmpty() ? Optional.<NamedComponent<T>>absent() : Optional.of((NamedComponent<T>) found.get(0));
    }

    public <T> Optional<T> getOneAsComponent(Factory.Query<T> query) {
        Optional<NamedComponent<T>> one = getOne(query);
        return one.isPresent() ? Optional.of(one.get().getComponent()) : Optional.<T>absent();
    }

    /**
     * Flattens the names of every material found into the box's builtFrom set, so a component
     * returned by two queries appears only once.
     */
    public ImmutableSet<Name<?>> getNames() {
        ImmutableSet.Builder<Name<?>> names = ImmutableSet.builder();
        for (List<NamedComponent<?>> components : materials.values()) {
            for (NamedComponent<?> component : components) {
                names.add(component.getName());
            }
        }
        return names.build();
    }
}
