/*
 * Serves three HTTP routes backed by a SessionResource: POST /sessions authenticates from a map
 * body, GET /sessions/current returns the caller's session, and DELETE /sessions/{sessionKey} logs
 * out. Each route is an anonymous StdEntityRoute whose doRoute first runs the security manager's
 * permission check and then calls the matching resource method. Each route's describeOperation
 * fills in API description metadata: parameters, entity types, source location and annotations.
 * The constructor's dependencies are shared by all three routes, which are handed as one array to
 * the RestxRouter super constructor.
 */
package restx.security;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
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
import restx.Status;
import restx.annotations.DELETE;
import restx.annotations.GET;
import restx.annotations.POST;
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
import restx.validation.Validations;

@Component(priority = 10000)
public class SessionResourceRouter extends RestxRouter {
    /**
     * The anonymous route classes below capture these constructor arguments. The validator stays
     * an Optional and is passed as is to Validations.checkValid on every validated argument.
     */
    public SessionResourceRouter(final SessionResource resource,
                                 final EntityRequestBodyReaderRegistry readerRegistry,
                                 final EntityResponseWriterRegistry writerRegistry,
                                 final MainStringConverter converter,
                                 final PermissionFactory pf,
                                 final Optional<Validator> validator,
                                 final RestxSecurityManager securityManager,
                                 final EndpointParameterMapperRegistry paramMapperRegistry) {
        // Registers the router under the "default" group with the name "SessionResourceRouter".
        // The routes follow in the array in this order: authenticate, currentSession, logout.
        super("default", "SessionResourceRouter",
                new RestxRoute[]{
                        new StdEntityRoute<Map, Session>(
                                "default#SessionResource#authenticate",
                                readerRegistry.build(Map.class, Optional.<String>absent()),
                                writerRegistry.build(Session.class, Optional.<String>absent()),
                                Endpoint.of("POST", "/sessions"),
                                HttpStatus.OK,
                                RestxLogLevel.DEFAULT,
                                pf,
                                paramMapperRegistry,
                                new ParamDef[] {
                                }) {
                            // Handles POST /sessions. The body reader built for Map.class supplies
                            // the body, and the Session returned by authenticate is written out by
                            // the writer built for Session.class.
                            @Override
                            protected Optional<Session> doRoute(RestxRequest req, RestxResponse resp, RestxRequestMatch match,
                                                              Map body) throws IOException {
                                // The check sits outside the try, so whatever it throws propagates
                                // unwrapped and the body is never looked at for a rejected
                                // request. The open() permission used here matches the PermitAll
                                // annotation advertised in describeOperation.
                                securityManager.check(req, match, open());
                                try {
                                    // A missing body fails checkNotNull with a
                                    // NullPointerException carrying the "<session> is required"
                                    // message before validation runs. The validated map then goes
                                    // to authenticate. Optional.of rejects a null result, so
                                    // authenticate must return a Session.
                                    return Optional.of(resource.authenticate(
                                            Validations
                                                    .checkValid(validator,
                                                            Preconditions.checkNotNull(body, "body param <session> is required")
                                                            )));
                                } catch (RuntimeException ex) {
                                    // Runtime exceptions are rethrown unchanged so the broader
                                    // catch below does not wrap them.
                                    throw ex;
                                } catch (Exception e) {
                                    // Every other checked exception is wrapped here, including an
                                    // IOException thrown inside the try, because this catch sees
                                    // it before it could leave doRoute.
                                    throw new WrappedCheckedException(e);
                                }
                            }

                            // Adds a required body parameter named "session" of data type MAP with
                            // an empty schema key. It also records Map in and Session out, plus
                            // the resource method's location.
                            @Override
                            protected void describeOperation(OperationDescription operation) {
                                super.describeOperation(operation);
                                OperationParameterDescription session = new OperationParameterDescription();
                                session.name = "session";
                                session.paramType = OperationParameterDescription.ParamType.body;
                                session.dataType = "MAP";
                                session.schemaKey = "";
                                session.required = true;
                                operation.parameters.add(session);
                                operation.responseClass = "Session";
                                operation.inEntitySchemaKey = "";
                                operation.inEntityType = Map.class;
                                operation.outEntitySchemaKey = "restx.security.Session";
                                operation.outEntityType = Session.class;
                                operation.sourceLocation = "restx.security.SessionResource#authenticate(java.util.Map)";
                                // The annotations are anonymous implementations of the annotation
                                // interfaces. annotationType must return the interface itself so
                                // anything inspecting these instances sees PermitAll and POST
                                // rather than the anonymous class.
                                operation.annotations =
                                        ImmutableList.<Annotation>builder()
                                        .add(new PermitAll() {
                                            @Override
                                            public Class<? extends Annotation> annotationType() {
                                                return PermitAll.class;
                                            }
                                        })
                                        .add(new POST() {
                                            @Override
                                            public Class<? extends Annotation> annotationType() {
                                                return POST.class;
                                            }

                                            @Override
                                            public String value() {
                                                // Mirrors the path given to Endpoint.of for this
                                                // route, so the two must change together.
                                                return "/sessions";
                                            }
                                        }).build();
                            }
                        },
                        new StdEntityRoute<Void, Session>(
                                "default#SessionResource#currentSession",
                                readerRegistry.build(Void.class, Optional.<String>absent()),
                                writerRegistry.build(Session.class, Optional.<String>absent()),
                                Endpoint.of("GET", "/sessions/current"),
                                HttpStatus.OK,
                                RestxLogLevel.DEFAULT,
                                pf,
                                paramMapperRegistry,
                                new ParamDef[] {
                                }) {
                            // Handles GET /sessions/current. The input type is Void, so no body is
                            // read.
                            @Override
                            protected Optional<Session> doRoute(RestxRequest req, RestxResponse resp, RestxRequestMatch match,
                                                              Void body) throws IOException {
                                // Requires the isAuthenticated() permission, unlike the other two
                                // routes. This is why describeOperation lists no PermitAll here.
                                securityManager.check(req, match, isAuthenticated());
                                try {
                                    // currentSession already returns an Optional, so it is passed
                                    // through unwrapped. An absent value reaches StdEntityRoute as
                                    // absent instead of failing as Optional.of(null) would.
                                    return resource.currentSession();
                                } catch (RuntimeException ex) {
                                    throw ex;
                                } catch (Exception e) {
                                    throw new WrappedCheckedException(e);
                                }
                            }

                            // Describes no parameters, since the route takes neither a body nor
                            // path values. Only the GET annotation is listed.
                            @Override
                            protected void describeOperation(OperationDescription operation) {
                                super.describeOperation(operation);
                                operation.responseClass = "Session";
                                operation.inEntitySchemaKey = "";
                                operation.inEntityType = Void.class;
                                operation.outEntitySchemaKey = "restx.security.Session";
                                operation.outEntityType = Session.class;
                                operation.sourceLocation = "restx.security.SessionResource#currentSession()";
                                operation.annotations =
                                        ImmutableList.<Annotation>builder()
                                        .add(new GET() {
                                            @Override
                                            public Class<? extends Annotation> annotationType() {
                                                return GET.class;
                                            }

                                            @Override
                                            public String value() {
                                                // Must stay equal to the "/sessions/current" path
                                                // passed to Endpoint.of.
                                                return "/sessions/current";
                                            }
                                        }).build();
                            }
                        },
                        new StdEntityRoute<Void, Status>(
                                "default#SessionResource#logout",
                                readerRegistry.build(Void.class, Optional.<String>absent()),
                                writerRegistry.build(Status.class, Optional.<String>absent()),
                                Endpoint.of("DELETE", "/sessions/{sessionKey}"),
                                HttpStatus.OK,
                                RestxLogLevel.DEFAULT,
                                pf,
                                paramMapperRegistry,
                                new ParamDef[]{
                                        ParamDef.of(new TypeReference<String>() {}, "sessionKey")
                                }) {
                            // Handles DELETE /sessions/{sessionKey}. For a request to
                            // /sessions/abc, the path mapping below yields "abc", which is
                            // validated and passed to logout. The returned Status is then written
                            // by the Status writer.
                            @Override
                            protected Optional<Status> doRoute(RestxRequest req, RestxResponse resp, RestxRequestMatch match,
                                                              Void body) throws IOException {
                                // Logout uses open() like authenticate, so the check does not
                                // require an authenticated caller. This matches the PermitAll
                                // annotation below.
                                securityManager.check(req, match, open());
                                try {
                                    // The "sessionKey" name given to mapQueryObjectFromRequest
                                    // must match both the ParamDef above and the {sessionKey}
                                    // placeholder. If mapping yields null, checkNotNull throws
                                    // with the "PATH param <sessionKey> is required" message.
                                    return Optional.of(resource.logout(
                                            Validations
                                                    .checkValid(validator,
                                                            Preconditions.checkNotNull(
                                                                    mapQueryObjectFromRequest(
                                                                            String.class,
                                                                            "sessionKey",
                                                                            req, match, EndpointParameterKind.PATH),
                                                                    "PATH param <sessionKey> is required")
                                                            )));
                                } catch (RuntimeException ex) {
                                    throw ex;
                                } catch (Exception e) {
                                    throw new WrappedCheckedException(e);
                                }
                            }

                            // Declares sessionKey as a required string path parameter, matching
                            // the ParamDef. The route's entity types are recorded as Void in and
                            // Status out.
                            @Override
                            protected void describeOperation(OperationDescription operation) {
                                super.describeOperation(operation);
                                OperationParameterDescription sessionKey = new OperationParameterDescription();
                                sessionKey.name = "sessionKey";
                                sessionKey.paramType = OperationParameterDescription.ParamType.path;
                                sessionKey.dataType = "string";
                                sessionKey.schemaKey = "";
                                sessionKey.required = true;
                                operation.parameters.add(sessionKey);
                                operation.responseClass = "Status";
                                operation.inEntitySchemaKey = "";
                                operation.inEntityType = Void.class;
                                operation.outEntitySchemaKey = "restx.Status";
                                operation.outEntityType = Status.class;
                                operation.sourceLocation = "restx.security.SessionResource#logout(java.lang.String)";
                                operation.annotations =
                                        ImmutableList.<Annotation>builder()
                                        .add(new PermitAll() {
                                            @Override
                                            public Class<? extends Annotation> annotationType() {
                                                return PermitAll.class;
                                            }
                                        })
                                        .add(new DELETE() {
                                            // Reports the DELETE interface so this instance reads
                                            // as a DELETE annotation.
                                            @Override
                                            public Class<? extends Annotation> annotationType() {
                                                return DELETE.class;
                            }

                            @Override
                                            public String value() {
                                                // Must stay equal to the "/sessions/{sessionKey}"
                                                // path passed to Endpoint.of.
                                                return "/sessions/{sessionKey}";
                                            }
                                        }).build();
                            }
                        }
                }
        );
    }
}
