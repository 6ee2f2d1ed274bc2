/*
 * Bundles a fixed list of routes under a group name and a router name; toString joins them as
 * group#name.
 */
package restx;

import com.google.common.collect.ImmutableList;

public class RestxRouter {
    private final String groupName;
    private final String name;
    private final ImmutableList<RestxRoute> routes;

    public RestxRouter(String groupName, String name, RestxRoute... routes) {
        this.groupName = groupName;
        this.name = name;
        // Copying into an immutable list means later changes to the varargs array don't affect the
        // routes.
        this.routes = ImmutableList.copyOf(routes);
    }

    public ImmutableList<RestxRoute> getRoutes() {
        return routes;
    }

    @Override
    public String toString() {
        return groupName + "#" + name;
    }
}
