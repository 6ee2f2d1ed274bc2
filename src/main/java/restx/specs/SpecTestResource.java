/*
 * Runs spec files in the background against the server at baseUrl and keeps their requests and
 * results. submitTestRequest stores a QUEUED request and hands the run to a single worker thread.
 * The worker marks it RUNNING, runs each matching spec through run and runSteps, records the
 * results and then marks it DONE. At each status change the request is replaced by a new copy
 * rather than edited. The get and find methods read the maps the worker fills.
 */
package restx.specs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import restx.tests.TestRequest;
import restx.tests.TestResult;
import restx.tests.TestResultSummary;

public class SpecTestResource {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final RestxSpecRepository repository;
    private final String baseUrl;
    /**
     * One daemon worker runs requests one at a time in submission order and does not keep the JVM
     * alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "spec-tests");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Holds the latest snapshot of each request under its key.
     */
    private final Map<String, TestRequest> requests = new ConcurrentHashMap<>();
    /**
     * Holds every run's full result under its own random key, so reruns add entries instead of
     * replacing them.
     */
    private final Map<String, TestResult> results = new ConcurrentHashMap<>();
    /**
     * Holds the latest summary for each spec id. The sorted map makes findCurrentTestResults list
     * them in id order, for example broken, missing, sessions, wrong-body.
     */
    private final Map<String, TestResultSummary> currentResults = new ConcurrentSkipListMap<>();

    public SpecTestResource(RestxSpecRepository repository, String baseUrl) {
        this.repository = repository;
        this.baseUrl = baseUrl;
    }

    public TestRequest submitTestRequest(TestRequest testRequest) {
        // The server assigns a new key and QUEUED, dropping any key or status sent by the caller.
        // The returned object keeps showing QUEUED.
        final TestRequest queued = withStatus(testRequest, UUID.randomUUID().toString(), TestRequest.Status.QUEUED);
        queued.requestTime = new Date();
        requests.put(queued.key, queued);
        executor.submit(() -> {
            requests.put(queued.key, withStatus(queued, queued.key, TestRequest.Status.RUNNING));
            try {
                for (String id : repository.findAllIds()) {
                    // "*" runs every spec. Otherwise only an exact id match runs, and an unknown
                    // id still ends DONE with no results.
                    if ("*".equals(queued.test) || id.equals(queued.test)) {
                        TestResult result = run(id);
                        results.put(result.summary.key, result);
                        currentResults.put(id, result.summary);
                    }
                }
            } finally {
                // This sits in finally so the request reaches DONE even when listing the directory
                // throws.
                requests.put(queued.key, withStatus(queued, queued.key, TestRequest.Status.DONE));
            }
            // Returning a value makes the lambda a Callable, which is allowed to throw the
            // IOException from findAllIds.
            return null;
        });
        return queued;
    }

    public Optional<TestRequest> getTestRequestByKey(String key) {
        return Optional.fromNullable(requests.get(key));
    }

    public Iterable<TestResultSummary> findCurrentTestResults() {
        return ImmutableList.copyOf(currentResults.values());
    }

    public Optional<TestResult> getTestResultByKey(String key) {
        return Optional.fromNullable(results.get(key));
    }

    private TestResult run(String id) {
        long start = System.currentTimeMillis();
        StringBuilder output = new StringBuilder();
        TestResultSummary.Status status;
        try {
            // true means SUCCESS and false means FAILURE. Any exception, such as unparsable YAML
            // or a spec removed after listing, becomes ERROR with the exception written to the
            // output.
            status = runSteps(repository.findSpecById(id).get(), output) ? TestResultSummary.Status.SUCCESS : TestResultSummary.Status.FAILURE;
        } catch (Exception e) {
            output.append("could not run: ").append(e).append('\n');
            status = TestResultSummary.Status.ERROR;
        }
        // Duration is in milliseconds, and testTime is the moment the run started.
        return new TestResult(new TestResultSummary(UUID.randomUUID().toString(), id, status,
                System.currentTimeMillis() - start, new Date(start)), output.toString());
    }

    private boolean runSteps(RestxSpec spec, StringBuilder output) throws IOException, InterruptedException {
        // A new cookie store for each spec lets a session cookie from one step carry to later
        // steps of the same spec, but never across specs.
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        for (RestxSpec.Step step : spec.wts) {
            String[] request = step.request();
            // request[0] is the method and request[1] is appended to baseUrl. A when line with no
            // space leaves no request[1], so the spec ends as ERROR.
            HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(baseUrl + request[1]))
                    .method(request[0], step.body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(step.body)))
                    .build(), HttpResponse.BodyHandlers.ofString());
            output.append(step.when).append(" -> ").append(response.statusCode()).append('\n');
            // The status is checked before the body, and the first failing step ends the spec.
            if (response.statusCode() != step.then) {
                output.append("  expected status ").append(step.then).append(", got ").append(response.statusCode())
                        .append(": ").append(response.body()).append('\n');
                return false;
            }
            if (step.expect != null && !contains(step.expect, readBody(response.body()))) {
                output.append("  expected a body containing ").append(step.expect).append(", got ").append(response.body()).append('\n');
                return false;
            }
        }
        return true;
    }

    private static JsonNode readBody(String body) {
        try {
            return JSON.readTree(body);
        } catch (IOException e) {
            // A body that is not JSON becomes a text node, so a string expectation can still match
            // it exactly.
            return TextNode.valueOf(body);
        }
    }

    private static boolean contains(JsonNode expected, JsonNode actual) {
        // Non-object expectations, arrays included, must equal the actual value as a whole.
        if (!expected.isObject()) {
            return expected.equals(actual);
        }
        for (Map.Entry<String, JsonNode> field : expected.properties()) {
            // A field missing from actual fails, while extra fields in actual are ignored. For
            // example, {principal: {name: admin}} is contained in {key: k, principal: {name:
            // admin, roles: [...]}}. A non-object actual has no fields, so it fails any non-empty
            // object expectation.
            if (!actual.has(field.getKey()) || !contains(field.getValue(), actual.get(field.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies test and requestTime into a new object, so snapshots already stored or returned are
     * not changed.
     */
    private static TestRequest withStatus(TestRequest request, String key, TestRequest.Status status) {
        TestRequest copy = new TestRequest();
        copy.key = key;
        copy.test = request.test;
        copy.status = status;
        copy.requestTime = request.requestTime;
        return copy;
    }
}
