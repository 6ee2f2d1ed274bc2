/*
 * Exposes one admin-only endpoint, GET /@/sessionStats, which returns the Iterable of
 * Sessions.SessionData produced by SessionsResource.metrics(). The anonymous StdEntityRoute reads
 * no body and takes no parameters. Its doRoute checks the restx-admin role through the security
 * manager before calling the resource. Its describeOperation publishes the list type, schema key,
 * source method, and matching RolesAllowed and GET annotations.
 */
package restx.monitor;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.lang.annotation.Annotation;

import javax.validation.Validator;

import restx.RestxLogLevel;
import restx.RestxRequest;
import restx.RestxRequestMatch;
import restx.RestxResponse;
import restx.RestxRoute;
import restx.RestxRouter;
import restx.annotations.GET;
import restx.common.Types;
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
import restx.security.Sessions;

@Component(priority = 0)
public class SessionsResourceRouter extends RestxRouter {
    /**
     * Generic type arguments are erased at runtime, so Types.newParameterizedType builds
     * Iterable<SessionData> as a runtime type and hands that full type to the writer registry.
     * Checked exceptions from the resource are wrapped in a WrappedCheckedException, while runtime
     * ones are rethrown as they are.
     */
    public SessionsResourceRouter(final SessionsResource resource, EntityRequestBodyReaderRegistry readerRegistry, EntityResponseWriterRegistry writerRegistry, final MainStringConverter converter, PermissionFactory pf, Optional<Validator> validator, final RestxSecurityManager securityManager, EndpointParameterMapperRegistry paramMapperRegistry) { super("restx-admin", "SessionsResourceRouter", new RestxRoute[] {new StdEntityRoute<Void, Iterable<Sessions.SessionData>>("restx-admin#SessionsResource#metrics", readerRegistry.build(Void.class, Optional.absent()), writerRegistry.build(Types.newParameterizedType(Iterable.class, Sessions.SessionData.class), Optional.absent()), Endpoint.of("GET", "/@/sessionStats"), HttpStatus.OK, RestxLogLevel.DEFAULT, pf, paramMapperRegistry, new ParamDef[0]) { @Override protected Optional<Iterable<Sessions.SessionData>> doRoute(RestxRequest request, RestxResponse response, RestxRequestMatch match, Void body) throws IOException { securityManager.check(request, match, hasRole("restx-admin")); try { return Optional.of(resource.metrics()); } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new WrappedCheckedException(e); } } @Override protected void describeOperation(OperationDescription operation) { super.describeOperation(operation); operation.responseClass = "LIST[SessionData]";
operation.inEntitySchemaKey = "";
operation.inEntityType = Void.class;
// Unlike a raw Map, this output has a named element type. The schema key therefore names
// SessionData, and responseClass reads as a list of it.
operation.outEntitySchemaKey = "restx.security.Sessions.SessionData";
// Must describe the same parameterized type that was passed to the writer registry above.
operation.outEntityType = Types.newParameterizedType(Iterable.class, Sessions.SessionData.class);
operation.sourceLocation = "restx.monitor.SessionsResource#metrics()";
// The role and path in these annotations repeat hasRole and Endpoint.of above, and must be changed
// together with them.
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
return "/@/sessionStats";
}
})
.build();
} }}); }

}
