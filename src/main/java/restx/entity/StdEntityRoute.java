/*
 * Base class for routes that read a typed body, run subclass logic and write a typed result.
 * Matching delegates to the Endpoint. handle sets the log level, reads the body, calls doRoute,
 * and for a present result sets the success status and writes it; an absent result becomes a 404
 * WebException. Helpers expose permission factories and map path or query parameters to typed
 * values.
 */
package restx.entity;

import com.google.common.base.Optional;

import java.io.IOException;

import restx.RestxLogLevel;
import restx.RestxRequest;
import restx.RestxRequestMatch;
import restx.RestxResponse;
import restx.RestxRoute;
import restx.WebException;
import restx.description.OperationDescription;
import restx.endpoint.Endpoint;
import restx.endpoint.EndpointParameterKind;
import restx.endpoint.EndpointParameterMapperRegistry;
import restx.factory.ParamDef;
import restx.http.HttpStatus;
import restx.security.Permission;
import restx.security.PermissionFactory;

public abstract class StdEntityRoute<I, O> implements RestxRoute {
    private final String name;
    private final EntityRequestBodyReader<I> reader;
    private final EntityResponseWriter<O> writer;
    private final Endpoint endpoint;
    private final HttpStatus successStatus;
    private final RestxLogLevel logLevel;
    private final PermissionFactory permissionFactory;
    private final EndpointParameterMapperRegistry paramMapperRegistry;

    public StdEntityRoute(String name, EntityRequestBodyReader<I> reader, EntityResponseWriter<O> writer,
                          Endpoint endpoint, HttpStatus successStatus, RestxLogLevel logLevel,
                          PermissionFactory permissionFactory, EndpointParameterMapperRegistry paramMapperRegistry,
                          ParamDef... queryParams) {
        this.name = name;
        this.reader = reader;
        this.writer = writer;
        this.endpoint = endpoint;
        this.successStatus = successStatus;
        this.logLevel = logLevel;
        this.permissionFactory = permissionFactory;
        this.paramMapperRegistry = paramMapperRegistry;
    }

    @Override
    public Optional<RestxRequestMatch> match(RestxRequest req) {
        return endpoint.match(req.getHttpMethod(), req.getRestxPath());
    }

    @Override
    public void handle(RestxRequestMatch match, RestxRequest req, RestxResponse resp) throws IOException {
        // The log level is set first, so a request that fails later is still logged with this
        // route's verbosity.
        resp.setLogLevel(logLevel);
        // The body is read before doRoute runs, so it is consumed even when the subclass ignores
        // it; read errors propagate.
        Optional<O> result = doRoute(req, resp, match, reader.readBody(req));
        if (!result.isPresent()) {
            throw new WebException(HttpStatus.NOT_FOUND);
        }
        // The success status is set only after doRoute returns; if the writer throws, the server's
        // error handler replaces both status and body.
        resp.setStatus(successStatus);
        writer.sendResponse(result.get(), resp);
    }

    /**
     * Return absent to signal not found; body is null when the request sent none or the entity
     * type is Void.
     */
    protected abstract Optional<O> doRoute(RestxRequest request, RestxResponse response, RestxRequestMatch match, I body) throws IOException;

    protected void describeOperation(OperationDescription operation) {
    }

    protected Permission hasRole(String role) {
        return permissionFactory.hasRole(role);
    }

    protected Permission open() {
        return permissionFactory.open();
    }

    protected Permission isAuthenticated() {
        return permissionFactory.isAuthenticated();
    }

    protected <T> T mapQueryObjectFromRequest(Class<T> type, String name, RestxRequest req, RestxRequestMatch match,
                                              EndpointParameterKind kind) {
        // PATH reads the captured segments and any other kind reads the query string; a missing
        // value maps to null, e.g. no ?page gives null for Integer.
        Optional<String> value = kind == EndpointParameterKind.PATH ? match.getPathParam(name) : req.getQueryParam(name);
        return paramMapperRegistry.map(value.orNull(), type);
    }

    @Override
    public String toString() {
        return name;
    }
}
