/*
 * Exposes four admin-only HTTP routes over a SpecTestResource: submitting a test request, reading
 * a test request or a test result by key, and listing current result summaries. Each route is an
 * anonymous StdEntityRoute. Its doRoute checks the restx-admin role, pulls and validates its
 * input, calls one resource method and wraps checked failures. Its describeOperation fills the API
 * description with parameter, entity and annotation metadata. All four routes share the
 * constructor's resource, validator and security manager through captured final parameters, and
 * the fixed route array is handed to RestxRouter under the "restx-admin" group.
 */
package restx.specs;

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
import restx.annotations.POST;
import restx.annotations.Verbosity;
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
import restx.factory.When;
import restx.http.HttpStatus;
import restx.security.PermissionFactory;
import restx.security.RestxSecurityManager;
import restx.security.RolesAllowed;
import restx.tests.TestRequest;
import restx.tests.TestResult;
import restx.tests.TestResultSummary;
import restx.validation.Validations;

/**
 * Priority 0 and the When condition tie this router to restx.mode being "infinirest"; the
 * companion factory machine applies the same check on its own.
 */
@Component(priority = 0)
@When(name = "restx.mode", value = "infinirest")
public class SpecTestResourceRouter extends RestxRouter {
    /**
     * Every parameter is final so the anonymous route classes below can capture it; the validator
     * is optional and is passed to Validations.checkValid on each call that takes input.
     */
    public SpecTestResourceRouter(final SpecTestResource resource, final EntityRequestBodyReaderRegistry readerRegistry, final EntityResponseWriterRegistry writerRegistry, final MainStringConverter converter, final PermissionFactory pf, final Optional<Validator> validator, final RestxSecurityManager securityManager, final EndpointParameterMapperRegistry paramMapperRegistry) {
        // The super call gets the group name, the router name and a fixed array of four routes;
        // each route gets a reader and a writer from the registries for its body and response
        // types, with a Void reader on routes whose body parameter is Void.
        super("restx-admin", "SpecTestResourceRouter", new RestxRoute[]{new StdEntityRoute<TestRequest, TestRequest>(
                /* name = */ "restx-admin#SpecTestResource#submitTestRequest",
                /* reader = */ readerRegistry.build(TestRequest.class, Optional.<String>absent()),
                /* writer = */ writerRegistry.build(TestRequest.class, Optional.<String>absent()),
                /* Endpoint = */ Endpoint.of("POST", "/@/tests/requests"),
                /* default HTTP success code = */ HttpStatus.OK,
                /* default log level = */ RestxLogLevel.DEFAULT,
                /* pf = */ pf,
                paramMapperRegistry
                /* no parameter definition */
        ) {
            @Override
            protected Optional<TestRequest> doRoute(RestxRequest req, final RestxResponse resp, final RestxRequestMatch match, final TestRequest body) throws IOException {
                // The role check comes first, ahead of any body check or resource call.
                securityManager.check(req, match, hasRole("restx-admin"));
                try {
                    // The steps run inside out: a null body fails checkNotNull with the given
                    // message, then the body is validated against the optional validator, then
                    // submitted; Optional.of makes the result always present, and a null return
                    // from the resource would throw there.
                    return Optional.of(resource.submitTestRequest(Validations.checkValid(validator, Preconditions.checkNotNull(body, "body param <testRequest> is required"))));
                } catch (RuntimeException e) {
                    // Unchecked exceptions pass through unchanged, so only checked ones reach the
                    // wrapping below.
                    throw e;
                } catch (Exception e) {
                    // WrappedCheckedException carries any other checked exception out as an
                    // unchecked one, IOException included, even though the signature would allow
                    // that one through.
                    throw new WrappedCheckedException(e);
                }
            }

            @Override
            protected void describeOperation(OperationDescription operation) {
                // The parent description runs first; the fields set below add to or replace what
                // it set.
                super.describeOperation(operation);
                // The body parameter is described as required, matching the checkNotNull in
                // doRoute.
                final OperationParameterDescription p_testRequest = new OperationParameterDescription();
                p_testRequest.name = "testRequest";
                p_testRequest.paramType = OperationParameterDescription.ParamType.body;
                p_testRequest.dataType = "TestRequest";
                p_testRequest.schemaKey = "restx.tests.TestRequest";
                p_testRequest.required = true;
                operation.parameters.add(p_testRequest);
                operation.responseClass = "TestRequest";
                // Input and output are both TestRequest, matching the StdEntityRoute type
                // arguments and the reader and writer built above.
                operation.inEntitySchemaKey = "restx.tests.TestRequest";
                operation.inEntityType = TestRequest.class;
                operation.outEntitySchemaKey = "restx.tests.TestRequest";
                operation.outEntityType = TestRequest.class;
                operation.sourceLocation = "restx.specs.SpecTestResource#submitTestRequest(restx.tests.TestRequest)";
                // These annotation objects are built by hand with values copied from the route; if
                // the role in hasRole or the path in Endpoint.of changes, these values must change
                // with them or the description will disagree with the live route.
                operation.annotations = ImmutableList.<Annotation>builder().add(new RolesAllowed() {
                    @Override
                    public Class<RolesAllowed> annotationType() {
                        return RolesAllowed.class;
                    }

                    @Override
                    public String[] value() {
                        return new String[]{"restx-admin"};
                    }
                }).add(new POST() {
                    @Override
                    public Class<POST> annotationType() {
                        return POST.class;
                    }

                    @Override
                    public String value() {
                        return "/@/tests/requests";
                    }
                }).build();
            }
        }, new StdEntityRoute<Void, TestRequest>(
				/* name = */ "restx-admin#SpecTestResource#getTestRequestByKey",
				/* reader = */ readerRegistry.build(Void.class, Optional.<String>absent()),
				/* writer = */ writerRegistry.build(TestRequest.class, Optional.<String>absent()),
				/* Endpoint = */ Endpoint.of("GET", "/@/tests/requests/{key}"),
				/* default HTTP success code = */ HttpStatus.OK,
				/* default log level = */ RestxLogLevel.DEFAULT,
				/* pf = */ pf,
                paramMapperRegistry,
                ParamDef.of(new TypeReference<String>() {}, "key")
        ) {
            @Override
            protected Optional<TestRequest> doRoute(RestxRequest req, final RestxResponse resp, final RestxRequestMatch match, final Void body) throws IOException {
                securityManager.check(req, match, hasRole("restx-admin"));
                try {
                    // The key comes from the matched path template, so for GET
                    // /@/tests/requests/abc it is "abc"; it is null-checked and validated before
                    // the lookup, and the resource's Optional is returned as is, so an absent
                    // result reaches the route unchanged.
                    return resource.getTestRequestByKey(Validations.checkValid(validator, Preconditions.checkNotNull(mapQueryObjectFromRequest(String.class, "key", req, match, EndpointParameterKind.PATH), "PATH param <key> is required")));
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new WrappedCheckedException(e);
                }
            }

            @Override
            protected void describeOperation(OperationDescription operation) {
                super.describeOperation(operation);
                // Describes the {key} path segment as a required string, in step with the ParamDef
                // and the PATH mapping in doRoute.
                final OperationParameterDescription p_key = new OperationParameterDescription();
                p_key.name = "key";
                p_key.paramType = OperationParameterDescription.ParamType.path;
                p_key.dataType = "string";
                p_key.schemaKey = "";
                p_key.required = true;
                operation.parameters.add(p_key);
                operation.responseClass = "TestRequest";
                operation.inEntitySchemaKey = "";
                operation.inEntityType = Void.class;
                operation.outEntitySchemaKey = "restx.tests.TestRequest";
                operation.outEntityType = TestRequest.class;
                operation.sourceLocation = "restx.specs.SpecTestResource#getTestRequestByKey(java.lang.String)";
                // Role and path here mirror the hasRole call and the GET endpoint of this route.
                operation.annotations = ImmutableList.<Annotation>builder().add(new RolesAllowed() {
                    @Override
                    public Class<RolesAllowed> annotationType() {
                        return RolesAllowed.class;
                    }

                    @Override
                    public String[] value() {
                        return new String[]{"restx-admin"};
                    }
                }).add(new GET() {
                    @Override
                    public Class<GET> annotationType() {
                        return GET.class;
                    }

                    @Override
                    public String value() {
                        return "/@/tests/requests/{key}";
                    }
                }).build();
            }
        }, new StdEntityRoute<Void, Iterable<TestResultSummary>>(
				/* name = */ "restx-admin#SpecTestResource#findCurrentTestResults",
				/* reader = */ readerRegistry.build(Void.class, Optional.<String>absent()),
				/* writer = */
				writerRegistry.build(Types.<Iterable<TestResultSummary>>newParameterizedType(Iterable.class, TestResultSummary.class), Optional.<String>absent()),
				/* Endpoint = */ Endpoint.of("GET", "/@/tests/results/summaries"),
				/* default HTTP success code = */ HttpStatus.OK,
				/* default log level = */ RestxLogLevel.QUIET,
				/* pf = */ pf,
                paramMapperRegistry
                /* no parameter definition */
        ) {
            // There is no input to read, so the resource is called straight after the role check;
            // Optional.of wraps the iterable, so the result is always present.
            @Override
            protected Optional<Iterable<TestResultSummary>> doRoute(RestxRequest req, final RestxResponse resp, final RestxRequestMatch match, final Void body) throws IOException {
                securityManager.check(req, match, hasRole("restx-admin"));
                try {
                    return Optional.<Iterable<TestResultSummary>>of(resource.findCurrentTestResults());
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new WrappedCheckedException(e);
                }
            }

            @Override
            protected void describeOperation(OperationDescription operation) {
                super.describeOperation(operation);
                // The response class uses the LIST[...] form for the iterable, while the out
                // schema key names only the element type TestResultSummary.
                operation.responseClass = "LIST[TestResultSummary]";
                operation.inEntitySchemaKey = "";
                operation.inEntityType = Void.class;
                operation.outEntitySchemaKey = "restx.tests.TestResultSummary";
                // Rebuilds the same parameterized Iterable type passed to the writer registry, so
                // the description and the writer agree on the element type.
                operation.outEntityType = Types.<Iterable<TestResultSummary>>newParameterizedType(Iterable.class, TestResultSummary.class);
                operation.sourceLocation = "restx.specs.SpecTestResource#findCurrentTestResults()";
                operation.annotations = ImmutableList.<Annotation>builder().add(new RolesAllowed() {
                    @Override
                    public Class<RolesAllowed> annotationType() {
                        return RolesAllowed.class;
                    }

                    @Override
                    public String[] value() {
                        return new String[]{"restx-admin"};
                    }
                }).add(new GET() {
                    @Override
                    public Class<GET> annotationType() {
                        return GET.class;
                    }

                    @Override
                    public String value() {
                        return "/@/tests/results/summaries";
                    }
                }).add(new Verbosity() {
                    @Override
                    public Class<Verbosity> annotationType() {
                        return Verbosity.class;
                    }

                    @Override
                    public RestxLogLevel value() {
                        return RestxLogLevel.QUIET;
                    }
                }).build();
            }
        }, new StdEntityRoute<Void, TestResult>(
				/* name = */ "restx-admin#SpecTestResource#getTestResultByKey",
				/* reader = */ readerRegistry.build(Void.class, Optional.<String>absent()),
				/* writer = */ writerRegistry.build(TestResult.class, Optional.<String>absent()),
				/* Endpoint = */ Endpoint.of("GET", "/@/tests/results/{key}"),
				/* default HTTP success code = */ HttpStatus.OK,
				/* default log level = */ RestxLogLevel.DEFAULT,
				/* pf = */ pf,
                paramMapperRegistry,
                ParamDef.of(new TypeReference<String>() {}, "key")
        ) {
            @Override
            protected Optional<TestResult> doRoute(RestxRequest req, final RestxResponse resp, final RestxRequestMatch match, final Void body) throws IOException {
                securityManager.check(req, match, hasRole("restx-admin"));
                try {
                    // Same flow as the test request lookup but on the results path: "k1" in
                    // /@/tests/results/k1 becomes the key, and the resource's Optional of
                    // TestResult is returned without further wrapping.
                    return resource.getTestResultByKey(Validations.checkValid(validator, Preconditions.checkNotNull(mapQueryObjectFromRequest(String.class, "key", req, match, EndpointParameterKind.PATH), "PATH param <key> is required")));
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new WrappedCheckedException(e);
                }
            }

            @Override
            protected void describeOperation(OperationDescription operation) {
                // Parameter metadata mirrors the other key route; only the response class, out
                // schema key and out type differ, all naming TestResult.
                super.describeOperation(operation);
                final OperationParameterDescription p_key = new OperationParameterDescription();
                p_key.name = "key";
                p_key.paramType = OperationParameterDescription.ParamType.path;
                p_key.dataType = "string";
                p_key.schemaKey = "";
                p_key.required = true;
                operation.parameters.add(p_key);
                operation.responseClass = "TestResult";
                operation.inEntitySchemaKey = "";
                operation.inEntityType = Void.class;
                operation.outEntitySchemaKey = "restx.tests.TestResult";
                operation.outEntityType = TestResult.class;
                operation.sourceLocation = "restx.specs.SpecTestResource#getTestResultByKey(java.lang.String)";
                // Annotation values again copy the role and the results path used by this route.
                operation.annotations = ImmutableList.<Annotation>builder().add(new RolesAllowed() {
                    @Override
                    public Class<RolesAllowed> annotationType() {
                        return RolesAllowed.class;
                    }

                    @Override
                    public String[] value() {
                        return new String[]{"restx-admin"};
                    }
                }).add(new GET() {
                    @Override
                    public Class<GET> annotationType() {
                        return GET.class;
                    }

                    @Override
                    public String value() {
                        return "/@/tests/results/{key}";
                    }
                }).build();
            }
        }});
    }
}
