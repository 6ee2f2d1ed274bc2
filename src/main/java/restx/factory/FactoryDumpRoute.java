/*
 * Admin-only plain-text route at GET /@/factory that lists the factory's machines and every built
 * component along with the names it was built from. match() compares the request's method and path
 * against the fixed endpoint. handle() runs the restx-admin role check before writing anything,
 * then builds the text from the snapshots returned by getMachines and getWarehouse.
 */
package restx.factory;

import com.google.common.base.Optional;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import restx.RestxRequest;
import restx.RestxRequestMatch;
import restx.RestxResponse;
import restx.RestxRoute;
import restx.endpoint.Endpoint;
import restx.security.PermissionFactory;
import restx.security.RestxSecurityManager;

public class FactoryDumpRoute implements RestxRoute {
    private final Endpoint endpoint = Endpoint.of("GET", "/@/factory");
    private final Factory factory;
    private final RestxSecurityManager securityManager;
    private final PermissionFactory permissionFactory;

    public FactoryDumpRoute(Factory factory, RestxSecurityManager securityManager, PermissionFactory permissionFactory) {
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
        StringBuilder dump = new StringBuilder("machines:\n");
        for (FactoryMachine machine : factory.getMachines()) {
            dump.append("  ").append(machine).append('\n');
        }
        dump.append("components:\n");
        for (BoundlessComponentBox<?> box : factory.getWarehouse()) {
            // Each line reads the component name, then the set of material names, so a component
            // built from nothing prints as its name followed by <- [].
            dump.append("  ").append(box.pick().getName()).append(" <- ").append(box.getBuiltFrom()).append('\n');
        }
        resp.setContentType("text/plain; charset=UTF-8");
        // Encoded as UTF-8 to match the charset declared in the content type.
        resp.getOutputStream().write(dump.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return "restx-admin#FactoryDumpRoute";
    }
}
