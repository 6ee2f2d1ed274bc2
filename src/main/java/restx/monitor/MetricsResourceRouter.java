/*
 * Exposes three admin-only read endpoints backed by a MetricsResource: GET /@/metrics and GET
 * /@/health-checks return a Map, and GET /@/thread-dump returns a String. Each route is an
 * anonymous StdEntityRoute that reads no body and takes no parameters. Its doRoute checks the
 * restx-admin role through the security manager before it calls the matching resource method, so a
 * refused request never reaches the resource. Each route also overrides describeOperation to
 * publish its entity types, its source method, and hand-built RolesAllowed and GET annotations for
 * the API description.
 */
package restx.monitor;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Map;

import javax.validation.Validator;

import restx.RestxLogLevel;
import restx.RestxRequest;
import restx.RestxRequestMatch;
import restx.RestxResponse;
import restx.RestxRoute;
import restx.RestxRouter;
import restx.annotations.GET;
import restx.converters.MainStringConverter;
import restx.description.OperationDescription;
import restx.endpoint.Endpoint;
import restx.endpoint.EndpointParameterMapperRegistry;
import restx.entity.EntityRequestBodyReaderRegistry;
import restx.entity.EntityResponseWriterRegistry;
import restx.entity.StdEntityRoute;
import restx.exceptions.WrappedCheckedException;
import restx.factory.Component;
import restx.factory.ParamDef;
import restx.http.HttpStatus;
import restx.security.PermissionFactory;
import restx.security.RestxSecurityManager;
import restx.security.RolesAllowed;

@Component(priority = 0)
public class MetricsResourceRouter extends RestxRouter {
    /**
     * Route ids follow the group#Resource#method pattern. In each doRoute, a RuntimeException from
     * the resource is rethrown unchanged. Any checked exception, including an IOException, is
     * wrapped in a WrappedCheckedException, so callers see only unchecked failures from the
     * resource call.
     */
    public MetricsResourceRouter(final MetricsResource resource, EntityRequestBodyReaderRegistry readerRegistry, EntityResponseWriterRegistry writerRegistry, final MainStringConverter converter, PermissionFactory pf, Optional<Validator> validator, final RestxSecurityManager securityManager, EndpointParameterMapperRegistry paramMapperRegistry) { super("restx-admin", "MetricsResourceRouter", new RestxRoute[] {new StdEntityRoute<Void, Map>("restx-admin#MetricsResource#metrics", readerRegistry.build(Void.class, Optional.absent()), writerRegistry.build(Map.class, Optional.absent()), Endpoint.of("GET", "/@/metrics"), HttpStatus.OK, RestxLogLevel.DEFAULT, pf, paramMapperRegistry, new ParamDef[0]) { @Override protected Optional<Map> doRoute(RestxRequest request, RestxResponse response, RestxRequestMatch match, Void body) throws IOException { securityManager.check(request, match, hasRole("restx-admin")); try { return Optional.of(resource.metrics()); } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new WrappedCheckedException(e); } } @Override protected void describeOperation(OperationDescription operation) { super.describeOperation(operation); operation.responseClass = "MAP";
// Both schema keys are left empty because the input is Void and the output is a raw Map. The
// description therefore carries only the entity types set below.
operation.inEntitySchemaKey = "";
operation.inEntityType = Void.class;
operation.outEntitySchemaKey = "";
operation.outEntityType = Map.class;
// Points the description at the resource method that this route's doRoute invokes.
operation.sourceLocation = "restx.monitor.MetricsResource#metrics()";
// The annotation list is built from anonymous implementations whose value() methods repeat what
// the route enforces. The role here must match hasRole, and the path must match Endpoint.of. If
// one is changed without the other, the published description will disagree with how the route
// behaves.
operation.annotations = ImmutableList.<Annotation>builder().add(new RolesAllowed() {
@Override
public Class<RolesAllowed> annotationType() {
return RolesAllowed.class;
}
public String[] value() {
return new String[] {"restx-admin"};
}
})
.add(new GET() {
@Override
public Class<GET> annotationType() {
return GET.class;
}
public String value() {
return "/@/metrics";
}
})
.build();
} }, new StdEntityRoute<Void, Map>("restx-admin#MetricsResource#healthChecks", readerRegistry.build(Void.class, Optional.absent()), writerRegistry.build(Map.class, Optional.absent()), Endpoint.of("GET", "/@/health-checks"), HttpStatus.OK, RestxLogLevel.DEFAULT, pf, paramMapperRegistry, new ParamDef[0]) { @Override protected Optional<Map> doRoute(RestxRequest request, RestxResponse response, RestxRequestMatch match, Void body) throws IOException { securityManager.check(request, match, hasRole("restx-admin")); try { return Optional.of(resource.healthChecks()); } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new WrappedCheckedException(e); } } @Override protected void describeOperation(OperationDescription operation) { super.describeOperation(operation); operation.responseClass = "MAP";
// Follows the metrics description: empty schema keys and a Map output. Its annotations must track
// the restx-admin role and the /@/health-checks path used by this route.
operation.inEntitySchemaKey = "";
operation.inEntityType = Void.class;
operation.outEntitySchemaKey = "";
operation.outEntityType = Map.class;
operation.sourceLocation = "restx.monitor.MetricsResource#healthChecks()";
operation.annotations = ImmutableList.<Annotation>builder().add(new RolesAllowed() {
@Override
public Class<RolesAllowed> annotationType() {
return RolesAllowed.class;
}
public String[] value() {
return new String[] {"restx-admin"};
}
})
.add(new GET() {
@Override
public Class<GET> annotationType() {
return GET.class;
}
public String value() {
return "/@/health-checks";
}
})
.build();
} }, new StdEntityRoute<Void, String>("restx-admin#MetricsResource#threadDump", readerRegistry.build(Void.class, Optional.absent()), writerRegistry.build(String.class, Optional.absent()), Endpoint.of("GET", "/@/thread-dump"), HttpStatus.OK, RestxLogLevel.DEFAULT, pf, paramMapperRegistry, new ParamDef[0]) { @Override protected Optional<String> doRoute(RestxRequest request, RestxResponse response, RestxRequestMatch match, Void body) throws IOException { securityManager.check(request, match, hasRole("restx-admin")); try { return Optional.of(resource.threadDump()); } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new WrappedCheckedException(e); } } @Override protected void describeOperation(OperationDescription operation) { super.describeOperation(operation); operation.responseClass = "string";
// The thread dump is a plain String, so responseClass is "string". The writer registry was also
// built for String.class instead of Map for this route.
operation.inEntitySchemaKey = "";
operation.inEntityType = Void.class;
operation.outEntitySchemaKey = "";
operation.outEntityType = String.class;
operation.sourceLocation = "restx.monitor.MetricsResource#threadDump()";
operation.annotations = ImmutableList.<Annotation>builder().add(new RolesAllowed() {
@Override
public Class<RolesAllowed> annotationType() {
return RolesAllowed.class;
}
public String[] value() {
return new String[] {"restx-admin"};
}
})
.add(new GET() {
@Override
public Class<GET> annotationType() {
return GET.class;
}
public String value() {
return "/@/thread-dump";
}
})
.build();
} }}); }

}
