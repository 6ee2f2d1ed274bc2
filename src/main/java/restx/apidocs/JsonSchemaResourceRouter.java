/*
 * Exposes JsonSchemaResource.getJsonSchema as an admin-only GET route at
 * /@/api-docs/schemas/{fqcn}. The single StdEntityRoute checks the restx-admin role through the
 * security manager, then reads the fqcn path parameter, rejects null, validates it and delegates
 * to the resource, which yields absent when no class resolves. Checked exceptions are wrapped in
 * WrappedCheckedException, while runtime exceptions pass through unchanged. describeOperation
 * fills in the API-docs entry with the parameter, the entity types and synthetic RolesAllowed and
 * GET annotations that mirror the route.
 */
package restx.apidocs;

import com.fasterxml.jackson.module.jsonSchema.JsonSchema;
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
import restx.validation.Validations;

@Component(priority = 0)
public class JsonSchemaResourceRouter extends RestxRouter {
    /**
     * The route id, the Void body reader, the JsonSchema writer and the endpoint are fixed here.
     * The ParamDef list names fqcn as a String, matching what doRoute reads. The role check is
     * called before any parameter is read or any class is looked up.
     */
    public JsonSchemaResourceRouter(final JsonSchemaResource resource, EntityRequestBodyReaderRegistry readerRegistry, EntityResponseWriterRegistry writerRegistry, final MainStringConverter converter, PermissionFactory pf, final Optional<Validator> validator, final RestxSecurityManager securityManager, EndpointParameterMapperRegistry paramMapperRegistry) { super("restx-admin", "JsonSchemaResourceRouter", new RestxRoute[] {new StdEntityRoute<Void, JsonSchema>("restx-admin#JsonSchemaResource#getJsonSchema", readerRegistry.build(Void.class, Optional.absent()), writerRegistry.build(JsonSchema.class, Optional.absent()), Endpoint.of("GET", "/@/api-docs/schemas/{fqcn}"), HttpStatus.OK, RestxLogLevel.DEFAULT, pf, paramMapperRegistry, new ParamDef[] {ParamDef.of(new TypeReference<String>() {}, "fqcn")}) { @Override protected Optional<JsonSchema> doRoute(RestxRequest request, RestxResponse response, RestxRequestMatch match, Void body) throws IOException { securityManager.check(request, match, hasRole("restx-admin")); try { return resource.getJsonSchema(Validations.checkValid(validator, Preconditions.checkNotNull(mapQueryObjectFromRequest(String.class, "fqcn", request, match, EndpointParameterKind.PATH), "PATH param <fqcn> is required"))); } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new WrappedCheckedException(e); } } @Override protected void describeOperation(OperationDescription operation) { super.describeOperation(operation); OperationParameterDescription p_fqcn = new OperationParameterDescription();
p_fqcn.name = "fqcn";
p_fqcn.paramType = OperationParameterDescription.ParamType.path;
p_fqcn.dataType = "string";
p_fqcn.schemaKey = "";
// Marked required to match the checkNotNull applied to fqcn in doRoute.
p_fqcn.required = true;
operation.parameters.add(p_fqcn);
// The response class and outEntitySchemaKey name JsonSchema, matching the writer built for
// JsonSchema.class above.
operation.responseClass = "JsonSchema";
operation.inEntitySchemaKey = "";
operation.inEntityType = Void.class;
operation.outEntitySchemaKey = "com.fasterxml.jackson.module.jsonSchema.JsonSchema";
operation.outEntityType = JsonSchema.class;
// Points the docs at the resource method this route delegates to, including its parameter type.
operation.sourceLocation = "restx.apidocs.JsonSchemaResource#getJsonSchema(java.lang.String)";
// These hand-built annotations repeat the route's role and path for the docs, so keep them in step
// with the hasRole call and the Endpoint above.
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
return "/@/api-docs/schemas/{fqcn}";
}
})
.build();
} }}); }

}
