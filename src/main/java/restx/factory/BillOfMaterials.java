/*
 * Immutable set of factory queries that an engine declares; Factory.build runs each one and fails
 * when a mandatory query finds nothing.
 */
package restx.factory;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class BillOfMaterials {
    private final ImmutableSet<Factory.Query<?>> queries;

    public BillOfMaterials(Set<Factory.Query<?>> queries) {
        // Copied so that later changes to the caller's set do not reach it.
        this.queries = ImmutableSet.copyOf(queries);
    }

    public static BillOfMaterials of(Factory.Query<?>... queries) {
        return new BillOfMaterials(ImmutableSet.copyOf(queries));
    }

    public ImmutableSet<Factory.Query<?>> getQueries() {
        return queries;
    }
}
