/*
 * Starts real servers and drives them over HTTP, giving each client its own cookie store. The
 * tests cover login and logout, role checks, admin monitoring, factory dumps, API docs and
 * background spec runs. Most tests share the server started in startServer. Others start their own
 * with different settings and stop it in finally. Because startWith configures the server through
 * JVM system properties, each start overwrites the settings the next start will see.
 */
package restx.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import restx.WebException;
import restx.factory.Factory;
import restx.http.HttpStatus;
import restx.monitor.MetricsResourceRouter;
import restx.monitor.MetricsResourceRouterFactoryMachine;
import restx.security.PermissionFactory;
import restx.security.RestxSecurityManager;
import restx.security.Session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class WebServerTest {
    /**
     * This login body is used by admin clients. Tests build wrong credentials by editing its name
     * or hash.
     */
    private static final String LOGIN = "{\"principal\":{\"name\":\"admin\",\"passwordHash\":\"1d52def77453f6bfc9e1133c19f20c60\"}}";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static WebServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // Starts with a password, infinirest mode and the shipped specs directory. The spec-test
        // routes need this mode.
        server = startWith("juma", "infinirest", "specs");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void sessions_log_in_read_the_current_one_and_log_out() throws Exception {
        Client admin = new Client(server);
        // The client's cookie store keeps the RestxSession cookie, so later calls from admin are
        // sent with this session.
        HttpResponse<String> login = admin.call("POST", "/sessions", LOGIN);
        assertEquals(200, login.statusCode());
        assertTrue(login.headers().firstValue("Set-Cookie").get().startsWith("RestxSession="));
        String key = JSON.readTree(login.body()).get("key").asText();
        // Whatever the body claims, the opened session's principal has only restx-admin.
        assertEquals("[\"restx-admin\"]", JSON.readTree(login.body()).at("/principal/roles").toString());
        assertEquals(key, JSON.readTree(admin.call("GET", "/sessions/current", null).body()).get("key").asText());
        assertEquals("{\"status\":\"logout\"}", admin.call("DELETE", "/sessions/" + key, null).body());
        // After logout the same cookie no longer maps to a session, so looking up the current
        // session gives 401.
        assertEquals(401, admin.call("GET", "/sessions/current", null).statusCode());
    }

    @Test
    public void sessions_refuse_wrong_credentials_and_missing_bodies() throws Exception {
        Client anonymous = new Client(server);
        assertEquals(401, anonymous.call("GET", "/sessions/current", null).statusCode());
        // Each of these logins differs from LOGIN in one way: a changed hash, a changed name, or
        // no principal at all. All get 401, while a request with no body gets 400.
        assertEquals(401, anonymous.call("POST", "/sessions", LOGIN.replace("1d5", "2d5")).statusCode());
        assertEquals(401, anonymous.call("POST", "/sessions", LOGIN.replace("admin", "bob")).statusCode());
        assertEquals(401, anonymous.call("POST", "/sessions", "{}").statusCode());
        assertEquals(400, anonymous.call("POST", "/sessions", null).statusCode());
        assertEquals(404, anonymous.call("GET", "/nothing", null).statusCode());
    }

    @Test
    public void admin_routes_need_a_session() throws Exception {
        Client anonymous = new Client(server);
        for (String path : ImmutableList.of("/@/metrics", "/@/health-checks", "/@/thread-dump", "/@/sessionStats", "/@/factory",
                "/@/warehouse", "/@/api-docs/schemas/restx.security.Session", "/@/specs", "/@/specs/sessions.spec.yaml",
                "/@/tests/results/summaries")) {
            // The path serves as the assertion message, so a failure names the route. An anonymous
            // client has no principal, which gives 401 rather than 403.
            assertEquals(path, 401, anonymous.call("GET", path, null).statusCode());
        }
    }

    @Test
    public void a_principal_without_the_role_is_forbidden() {
        // The session is bound directly on the test thread because check reads the thread's
        // session. The finally block resets it so it does not carry into other tests run on this
        // thread.
        Session.setCurrent(Optional.of(new Session("k", new Session.Principal("guest", ImmutableSet.<String>of()))));
        try {
            // A principal that is present but has an empty role set fails hasRole, which yields
            // FORBIDDEN.
            new RestxSecurityManager().check(null, null, new PermissionFactory().hasRole("restx-admin"));
            fail();
        } catch (WebException e) {
            assertEquals(HttpStatus.FORBIDDEN, e.getStatus());
        } finally {
            Session.setCurrent(Optional.<Session>absent());
        }
    }

    @Test
    public void monitor_shows_metrics_health_threads_and_sessions() throws Exception {
        Client admin = Client.admin(server);
        String timer = "/timers/restx-admin#MetricsResource#metrics/count";
        // The count is read from one response, and the next response must show exactly one more,
        // since each metrics call is timed.
        long count = JSON.readTree(admin.call("GET", "/@/metrics", null).body()).at(timer).asLong();
        assertEquals(count + 1, JSON.readTree(admin.call("GET", "/@/metrics", null).body()).at(timer).asLong());
        assertTrue(JSON.readTree(admin.call("GET", "/@/health-checks", null).body()).at("/deadlocks/healthy").asBoolean());
        assertTrue(admin.call("GET", "/@/thread-dump", null).body().contains("HTTP-Dispatcher"));
        JsonNode stats = JSON.readTree(admin.call("GET", "/@/sessionStats", null).body());
        // The admin's own session key must appear among the entries, and the entries must carry
        // first and last access times.
        assertTrue(stats.findValuesAsText("key").contains(admin.sessionKey));
        assertTrue(stats.get(0).has("firstAccess") && stats.get(0).has("lastAccess"));
    }

    @Test
    public void factory_dump_and_warehouse_show_what_was_built() throws Exception {
        Client admin = Client.admin(server);
        String dump = admin.call("GET", "/@/factory", null).body();
        // Both the machine and the component it built, with its dependency arrow, must appear in
        // the dump.
        assertTrue(dump.contains("MetricsResourceRouterFactoryMachine"));
        assertTrue(dump.contains("restx.monitor.MetricsResourceRouter#MetricsResourceRouter <- "));
        JsonNode warehouse = JSON.readTree(admin.call("GET", "/@/warehouse", null).body());
        // Exact JSON strings for a node and a link pin down the ids, name and type the warehouse
        // reports.
        assertTrue(warehouse.get("nodes").toString().contains(
                "{\"id\":\"restx.monitor.MetricsResourceRouter#MetricsResourceRouter\",\"name\":\"MetricsResourceRouter\",\"type\":\"RestxRouter\"}"));
        assertTrue(warehouse.get("links").toString().contains(
                "{\"origin\":\"restx.monitor.MetricsResourceRouter#MetricsResourceRouter\",\"target\":\"restx.monitor.MetricsResource#MetricsResource\"}"));
    }

    @Test
    public void a_missing_mandatory_dependency_is_named() {
        try {
            // A factory given only the router's machine cannot build MetricsResource, which the
            // router needs, so find must fail and name it.
            new Factory(ImmutableList.of(new MetricsResourceRouterFactoryMachine())).find(Factory.Query.byClass(MetricsResourceRouter.class));
            fail();
        } catch (IllegalStateException e) {
            // The message is also the assertion message, so a failure shows what was named
            // instead.
            assertTrue(e.getMessage(), e.getMessage().contains("nothing builds restx.monitor.MetricsResource,"));
        }
    }

    @Test
    public void api_docs_serve_schemas_and_specs() throws Exception {
        Client admin = Client.admin(server);
        JsonNode schema = JSON.readTree(admin.call("GET", "/@/api-docs/schemas/restx.security.Session", null).body());
        assertTrue(schema.at("/properties").has("key") && schema.at("/properties").has("principal"));
        // A nested class is requested with a dot between the outer and inner class names.
        assertEquals(200, admin.call("GET", "/@/api-docs/schemas/restx.security.Sessions.SessionData", null).statusCode());
        assertEquals(404, admin.call("GET", "/@/api-docs/schemas/no.such.Class", null).statusCode());
        // The query encodes the path /sessions/{sessionKey}. With both httpMethod and path given
        // only one spec matches, while the path /sessions alone lists two specs in name order.
        assertEquals("[\"sessions.spec.yaml\"]",
                admin.call("GET", "/@/specs?httpMethod=DELETE&path=%2Fsessions%2F%7BsessionKey%7D", null).body());
        assertEquals("[\"admin-metrics.spec.yaml\",\"sessions.spec.yaml\"]", admin.call("GET", "/@/specs?path=%2Fsessions", null).body());
        JsonNode spec = JSON.readTree(admin.call("GET", "/@/specs/sessions.spec.yaml", null).body());
        // wts/2 is the third step of the shipped sessions spec.
        assertEquals("DELETE /sessions/current", spec.at("/wts/2/when").asText());
        assertEquals(404, admin.call("GET", "/@/specs/nope.spec.yaml", null).statusCode());
    }

    @Test
    public void spec_tests_run_the_shipped_specs() throws Exception {
        Client admin = Client.admin(server);
        JsonNode summaries = runAllSpecs(admin);
        // Summaries come back in spec id order, so index 1 is sessions.spec.yaml, which sorts
        // after admin-metrics.spec.yaml.
        assertEquals(2, summaries.size());
        assertEquals(ImmutableList.of("SUCCESS", "SUCCESS"), summaries.findValuesAsText("status"));
        JsonNode result = JSON.readTree(admin.call("GET", "/@/tests/results/" + summaries.get(1).get("key").asText(), null).body());
        assertTrue(result.get("output").asText().contains("DELETE /sessions/current -> 200"));
        // Unknown request and result keys give 404.
        assertEquals(404, admin.call("GET", "/@/tests/requests/nope", null).statusCode());
        assertEquals(404, admin.call("GET", "/@/tests/results/nope", null).statusCode());
    }

    @Test
    public void spec_tests_report_failures() throws Exception {
        // A private specs directory with four specs lets a second server report each kind of
        // outcome.
        Path specs = Files.createTempDirectory("specs");
        Files.copy(Path.of("specs/sessions.spec.yaml"), specs.resolve("sessions.spec.yaml"));
        // This spec expects 200 from a route that answers 404, so the run fails at the status
        // check.
        Files.writeString(specs.resolve("missing.spec.yaml"), "title: a missing route\nwts:\n  - when: GET /missing\n    then: 200\n");
        // The YAML is unparsable, so loading throws and the run ends as ERROR.
        Files.writeString(specs.resolve("broken.spec.yaml"), "title: [");
        // The expected 401 matches because the spec's own client has no session, but the body
        // lacks status x, so the run fails at the body check.
        Files.writeString(specs.resolve("wrong-body.spec.yaml"), "title: a wrong body\nwts:\n  - when: GET /sessions/current\n    then: 401\n    expect: {status: x}\n");
        WebServer other = startWith("other", "infinirest", specs.toString());
        try {
            // The second server uses another password, so LOGIN's hash is swapped for one it
            // accepts. The copied sessions spec still logs in with its own body and gets 401 on
            // this server.
            Client admin = Client.admin(other, LOGIN.replace("1d52def77453f6bfc9e1133c19f20c60", "79b4d45c281704395d9ea13c1a495842"));
            JsonNode summaries = runAllSpecs(admin);
            // The ids sort as broken, missing, sessions, wrong-body, which sets the order of these
            // statuses and of the indexes used below.
            assertEquals(ImmutableList.of("ERROR", "FAILURE", "FAILURE", "FAILURE"), summaries.findValuesAsText("status"));
            assertTrue(admin.call("GET", "/@/tests/results/" + summaries.get(1).get("key").asText(), null).body().contains("GET /missing -> 404"));
            assertTrue(admin.call("GET", "/@/tests/results/" + summaries.get(2).get("key").asText(), null).body().contains("POST /sessions -> 401"));
            assertTrue(admin.call("GET", "/@/tests/results/" + summaries.get(3).get("key").asText(), null).body().contains("expected a body containing"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void spec_tests_need_the_infinirest_mode() throws Exception {
        WebServer plain = startWith("juma", null, "specs");
        try {
            // Without a mode the spec-test routes do not exist, so even an admin gets 404.
            assertEquals(404, Client.admin(plain).call("POST", "/@/tests/requests", "{\"test\":\"*\"}").statusCode());
        } finally {
            plain.stop();
        }
    }

    private static JsonNode runAllSpecs(Client admin) throws Exception {
        JsonNode request = JSON.readTree(admin.call("POST", "/@/tests/requests", "{\"test\":\"*\"}").body());
        // The submit response is the queued snapshot, so it always shows QUEUED even if the worker
        // has already started.
        assertEquals("QUEUED", request.get("status").asText());
        // Polls up to 100 times at 100 ms intervals, about ten seconds. If it times out, it
        // carries on and reads whatever summaries exist.
        for (int i = 0; i < 100 && !admin.call("GET", "/@/tests/requests/" + request.get("key").asText(), null).body().contains("DONE"); i++) {
            Thread.sleep(100);
        }
        return JSON.readTree(admin.call("GET", "/@/tests/results/summaries", null).body());
    }

    private static WebServer startWith(String password, String mode, String specsDir) throws IOException {
        // System properties are JVM-wide, so these values also apply to any server started later
        // until they are changed.
        System.setProperty("restx.admin.password", password);
        System.setProperty("restx.specs.dir", specsDir);
        // A null mode removes the property, so a mode left over from an earlier start cannot
        // apply.
        if (mode == null) {
            System.clearProperty("restx.mode");
        } else {
            System.setProperty("restx.mode", mode);
        }
        // Port 0 is requested, and callers reach the server through getPort.
        return WebServer.start(0);
    }

    /**
     * A minimal HTTP client for one user. Its own cookie store carries that user's session cookie
     * across calls.
     */
    private static class Client {
        private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        private final WebServer server;
        /**
         * Set only by admin, and read by the sessionStats check.
         */
        private String sessionKey;

        Client(WebServer server) {
            this.server = server;
        }

        static Client admin(WebServer server) throws Exception {
            return admin(server, LOGIN);
        }

        static Client admin(WebServer server, String login) throws Exception {
            Client client = new Client(server);
            // Logs in with the given body and keeps the returned key. The cookie store now holds
            // the session for later calls.
            client.sessionKey = JSON.readTree(client.call("POST", "/sessions", login).body()).get("key").asText();
            return client;
        }

        HttpResponse<String> call(String method, String path, String body) throws Exception {
            // Targets the loopback address. A null body sends none, which the login route answers
            // with 400.
            return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                    .build(), HttpResponse.BodyHandlers.ofString());
        }
    }
}
