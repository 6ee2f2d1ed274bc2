/*
 * Registers two admin-only GET routes over SpecsResource: /@/specs lists the ids of specs that
 * match the optional httpMethod and path query parameters, and /@/specs/{id} returns one spec.
 * Each doRoute first runs the restx-admin role check, then maps its parameters from the request
 * and calls the resource; checked exceptions are wrapped in WrappedCheckedException and runtime
 * ones are rethrown unchanged. The list route wraps its result in Optional.of, so it is always
 * present, while the id route passes through the repository's Optional. Both describeOperation
 * overrides record the parameters, entity types, source location and synthetic RolesAllowed and
 * GET annotations for the API docs.
 */
package restx.apidocs;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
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
import restx.common.TypeReference;
import restx.common.Types;
import restx.converters.MainStringConverter;
import restx.description.OperationDescription;
import restx.description.OperationParameterDescription;
import restx.endpoint.Endpoint;
import restx.endpoint.EndpointParameterKind;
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
import restx.specs.RestxSpec;
import restx.validation.Validations;

@Component(priority = 0)
public class SpecsResourceRouter extends RestxRouter {
    /**
     * A null from the parameter mapper becomes Optional.absent through fromNullable, and the
     * resource then applies no filter for that parameter. The writer is built for the
     * parameterized Iterable<String> type, which matches the outEntityType declared in the
     * description.
     */
    public SpecsResourceRouter(final SpecsResource resource, EntityRequestBodyReaderRegistry readerRegistry, EntityResponseWriterRegistry writerRegistry, final MainStringConverter converter, PermissionFactory pf, final Optional<Validator> validator, final RestxSecurityManager securityManager, EndpointParameterMapperRegistry paramMapperRegistry) { super("restx-admin", "SpecsResourceRouter", new RestxRoute[] {new StdEntityRoute<Void, Iterable<String>>("restx-admin#SpecsResource#findSpecsForOperation", readerRegistry.build(Void.class, Optional.absent()), writerRegistry.build(Types.newParameterizedType(Iterable.class, String.class), Optional.absent()), Endpoint.of("GET", "/@/specs"), HttpStatus.OK, RestxLogLevel.DEFAULT, pf, paramMapperRegistry, new ParamDef[] {ParamDef.of(new TypeReference<String>() {}, "httpMethod"), ParamDef.of(new TypeReference<String>() {}, "path")}) { @Override protected Optional<Iterable<String>> doRoute(RestxRequest request, RestxResponse response, RestxRequestMatch match, Void body) throws IOException { securityManager.check(request, match, hasRole("restx-admin")); try { return Optional.of(resource.findSpecsForOperation(Optional.fromNullable(mapQueryObjectFromRequest(String.class, "httpMethod", request, match, EndpointParameterKind.QUERY)), Optional.fromNullable(mapQueryObjectFromRequest(String.class, "path", request, match, EndpointParameterKind.QUERY)))); } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new WrappedCheckedException(e); } } @Override protected void describeOperation(OperationDescription operation) { super.describeOperation(operation); OperationParameterDescription p_httpMethod = new OperationParameterDescription();
p_httpMethod.name = "httpMethod";
p_httpMethod.paramType = OperationParameterDescription.ParamType.query;
p_httpMethod.dataType = "string";
p_httpMethod.schemaKey = "";
// Both query parameters are optional, matching the fromNullable handling in doRoute.
p_httpMethod.required = false;
operation.parameters.add(p_httpMethod);
OperationParameterDescription p_path = new OperationParameterDescription();
p_path.name = "path";
p_path.paramType = OperationParameterDescription.ParamType.query;
p_path.dataType = "string";
p_path.schemaKey = "";
p_path.required = false;
operation.parameters.add(p_path);
// Describes the Iterable<String> result as a list of strings, with an empty schema key.
operation.responseClass = "LIST[string]";
operation.inEntitySchemaKey = "";
operation.inEntityType = Void.class;
operation.outEntitySchemaKey = "";
// This must stay the same parameterized type that was given to the writer registry for this route.
operation.outEntityType = Types.newParameterizedType(Iterable.class, String.class);
operation.sourceLocation = "restx.apidocs.SpecsResource#findSpecsForOperation(com.google.common.base.Optional,com.google.common.base.Optional)";
// The hand-built role and path annotations must match the hasRole call and the /@/specs endpoint
// of this route.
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
return "/@/specs";
}
})
.build();
} }, new StdEntityRoute<Void, RestxSpec>("restx-admin#SpecsResource#getSpecById", readerRegistry.build(Void.class, Optional.absent()), writerRegistry.build(RestxSpec.class, Optional.absent()), Endpoint.of("GET", "/@/specs/{id}"), HttpStatus.OK, RestxLogLevel.DEFAULT, pf, paramMapperRegistry, new ParamDef[] {ParamDef.of(new TypeReference<String>() {}, "id")}) { @Override protected Optional<RestxSpec> doRoute(RestxRequest request, RestxResponse response, RestxRequestMatch match, Void body) throws IOException { securityManager.check(request, match, hasRole("restx-admin")); try { return resource.getSpecById(Validations.checkValid(validator, Preconditions.checkNotNull(mapQueryObjectFromRequest(String.class, "id", request, match, EndpointParameterKind.PATH), "PATH param <id> is required"))); } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new WrappedCheckedException(e); } } @Override protected void describeOperation(OperationDescription operation) { super.describeOperation(operation); OperationParameterDescription p_id = new OperationParameterDescription();
// This describes the /@/specs/{id} route, whose doRoute rejects a null id with checkNotNull,
// validates it and returns the repository's Optional spec as it is.
p_id.name = "id";
p_id.paramType = OperationParameterDescription.ParamType.path;
p_id.dataType = "string";
p_id.schemaKey = "";
// Marked required to match the checkNotNull on id in doRoute.
p_id.required = true;
operation.parameters.add(p_id);
operation.responseClass = "RestxSpec";
operation.inEntitySchemaKey = "";
operation.inEntityType = Void.class;
// The schema key is the class name, which the JSON schema route can resolve back to a class.
operation.outEntitySchemaKey = "restx.specs.RestxSpec";
operation.outEntityType = RestxSpec.class;
operation.sourceLocation = "restx.apidocs.SpecsResource#getSpecById(java.lang.String)";
// These repeat the role and the /@/specs/{id} path so that the docs show them; keep them in step
// with the route above.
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
return "/@/specs/{id}";
}
})
.build();
} }}); }

}
