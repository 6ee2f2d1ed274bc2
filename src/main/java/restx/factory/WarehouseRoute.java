/*
 * Admin-only route at GET /@/warehouse that renders the warehouse as a JSON graph, with one node
 * per built component and one link from each component to each name it was built from. handle()
 * checks the restx-admin role and gathers nodes and links from a snapshot of the warehouse. It
 * then serializes them with the first ObjectMapper component the factory finds.
 */
package restx.factory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import restx.RestxRequest;
import restx.RestxRequestMatch;
import restx.RestxResponse;
import restx.RestxRoute;
import restx.RestxRouter;
import restx.endpoint.Endpoint;
import restx.security.PermissionFactory;
import restx.security.RestxSecurityManager;

public class WarehouseRoute implements RestxRoute {
    private final Endpoint endpoint = Endpoint.of("GET", "/@/warehouse");
    private final Factory factory;
    private final RestxSecurityManager securityManager;
    private final PermissionFactory permissionFactory;

    public WarehouseRoute(Factory factory, RestxSecurityManager securityManager, PermissionFactory permissionFactory) {
        this.factory = factory;
        this.securityManager = securityManager;
        this.permissionFactory = permissionFactory;
    }

    @Override
    public Optional<RestxRequestMatch> match(RestxRequest req) {
        return endpoint.match(req.getHttpMethod(), req.getRestxPath());
    }

    @Override
    public void handle(RestxRequestMatch match, RestxRequest req, RestxResponse resp) throws IOException {
        securityManager.check(req, match, permissionFactory.hasRole("restx-admin"));
        ImmutableList.Builder<Object> nodes = ImmutableList.builder();
        ImmutableList.Builder<Object> links = ImmutableList.builder();
        for (BoundlessComponentBox<?> box : factory.getWarehouse()) {
            NamedComponent<?> component = box.pick();
            // id is the full Name string (class#name), name is only the string part, and type is a
            // short label from typeOf.
            nodes.add(ImmutableMap.of("id", component.getName().toString(), "name", component.getName().getName(),
                    "type", typeOf(component.getComponent())));
            for (Name<?> origin : box.getBuiltFrom()) {
                // Links point from the built component to its material, so a component built from
                // two names adds two links.
                links.add(ImmutableMap.of("origin", component.getName().toString(), "target", origin.toString()));
            }
        }
        resp.setContentType("application/json");
        // get(0) takes the ObjectMapper with the lowest priority number and throws if none exists.
        // find also builds it if it is not yet in the warehouse, so the warehouse can grow after
        // the snapshot above.
        factory.find(Factory.Query.byClass(ObjectMapper.class)).get(0).getComponent().writeValue(resp.getOutputStream(), ImmutableMap.of("nodes", nodes.build(), "links", links.build()));
    }

    private static String typeOf(Object component) {
        // Routers are tested first, so a component that is both kinds is labelled RestxRouter;
        // anything else gets its simple class name, which is empty for anonymous classes.
        return component instanceof RestxRouter ? "RestxRouter"
                : component instanceof RestxRoute ? "RestxRoute" : component.getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return "restx-admin#WarehouseRoute";
    }
}
