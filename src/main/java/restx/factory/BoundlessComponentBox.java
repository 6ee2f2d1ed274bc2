/*
 * Holds a built component together with the names of the components it was built from. Factory
 * caches one box per name in its warehouse and returns pick() on every later lookup.
 */
package restx.factory;

import com.google.common.collect.ImmutableSet;

public class BoundlessComponentBox<T> {
    public interface BoxFactory {
        <T> BoundlessComponentBox<T> of(NamedComponent<T> component, ImmutableSet<Name<?>> builtFrom);
    }

    /**
     * Constructor reference used as the box factory for SingletonFactoryMachine engines.
     */
    public static final BoxFactory FACTORY = BoundlessComponentBox::new;

    private final NamedComponent<T> component;
    private final ImmutableSet<Name<?>> builtFrom;

    public BoundlessComponentBox(NamedComponent<T> component, ImmutableSet<Name<?>> builtFrom) {
        this.component = component;
        this.builtFrom = builtFrom;
    }

    public NamedComponent<T> pick() {
        return component;
    }

    public ImmutableSet<Name<?>> getBuiltFrom() {
        return builtFrom;
    }
}
