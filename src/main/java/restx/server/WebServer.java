/*
 * Boots an embedded JDK HttpServer on the loopback interface and sends every request through one
 * ordered list of routes. Startup builds a Factory from service-loaded machines, fixed singleton
 * components and restx.* system properties, then gathers the routes. For each request, handle
 * restores the session from its cookie, runs the first matching route under a timer, turns
 * exceptions into plain-text errors, sends the buffered response and prints an access line.
 */
package restx.server;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.codahale.metrics.health.jvm.ThreadDeadlockHealthCheck;
import com.codahale.metrics.json.HealthCheckModule;
import com.codahale.metrics.json.MetricsModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.TimeUnit;

import restx.RestxLogLevel;
import restx.RestxRequest;
import restx.RestxRequestMatch;
import restx.RestxResponse;
import restx.RestxRoute;
import restx.RestxRouter;
import restx.WebException;
import restx.apidocs.JsonSchemaResource;
import restx.apidocs.SpecsResource;
import restx.converters.MainStringConverter;
import restx.endpoint.EndpointParameterMapperRegistry;
import restx.entity.EntityRequestBodyReaderRegistry;
import restx.entity.EntityResponseWriterRegistry;
import restx.factory.Factory;
import restx.factory.FactoryMachine;
import restx.factory.Name;
import restx.factory.NamedComponent;
import restx.factory.SingletonFactoryMachine;
import restx.http.HttpStatus;
import restx.monitor.MetricsResource;
import restx.monitor.SessionsResource;
import restx.security.PermissionFactory;
import restx.security.RestxSecurityManager;
import restx.security.Session;
import restx.security.SessionResource;
import restx.security.Sessions;
import restx.specs.RestxSpecRepository;
import restx.specs.SpecTestResource;

public class WebServer {
    private final HttpServer server;

    private WebServer(HttpServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        // A non-numeric restx.server.port value makes parseInt throw before the server is created.
        WebServer server = start(Integer.parseInt(System.getProperty("restx.server.port", "8080")));
        System.out.println("serving on http://127.0.0.1:" + server.getPort());
    }

    public static WebServer start(int port) throws IOException {
        // Port 0 picks a free port; the real port is read back from the bound address and passed
        // to the factory.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Factory factory = newFactory(server.getAddress().getPort());
        ImmutableList.Builder<RestxRoute> routes = ImmutableList.builder();
        // Router routes come before standalone routes, and this order is the match priority, since
        // only the first match is handled.
        for (NamedComponent<RestxRouter> router : factory.find(Factory.Query.byClass(RestxRouter.class))) {
            routes.addAll(router.getComponent().getRoutes());
        }
        for (NamedComponent<RestxRoute> route : factory.find(Factory.Query.byClass(RestxRoute.class))) {
            routes.add(route.getComponent());
        }
        final List<RestxRoute> allRoutes = routes.build();
        final MetricRegistry metrics = component(factory, MetricRegistry.class);
        final Sessions sessions = component(factory, Sessions.class);
        // One root context receives every request; no executor is set, so HttpServer uses its
        // default.
        server.createContext("/", exchange -> handle(exchange, allRoutes, metrics, sessions));
        server.start();
        return new WebServer(server);
    }

    public static Factory newFactory(int port) {
        // The same mapper, with the metrics and health-check JSON modules, serves the converter,
        // both entity registries and the schema resource.
        ObjectMapper mapper = new ObjectMapper().registerModules(
                new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false), new HealthCheckModule());
        MetricRegistry metrics = new MetricRegistry();
        HealthCheckRegistry healthChecks = new HealthCheckRegistry();
        healthChecks.register("deadlocks", new ThreadDeadlockHealthCheck());
        Sessions sessions = new Sessions();
        MainStringConverter converter = new MainStringConverter(mapper);
        // The relative default resolves against the working directory.
        RestxSpecRepository specs = new RestxSpecRepository(Paths.get(System.getProperty("restx.specs.dir", "specs")));
        List<FactoryMachine> machines = Lists.newArrayList(ServiceLoader.load(FactoryMachine.class));
        for (Object component : ImmutableList.<Object>of(mapper, metrics, healthChecks, sessions, converter,
                new EntityRequestBodyReaderRegistry(mapper), new EntityResponseWriterRegistry(mapper),
                new EndpointParameterMapperRegistry(converter), new PermissionFactory(), new RestxSecurityManager(),
                new SessionResource(sessions, Optional.fromNullable(System.getProperty("restx.admin.password"))),
                new MetricsResource(metrics, healthChecks), new SessionsResource(sessions), new JsonSchemaResource(mapper),
                new SpecsResource(specs), new SpecTestResource(specs, "http://127.0.0.1:" + port))) {
            machines.add(ready(component.getClass().getSimpleName(), component));
        }
        // Each restx.* system property is also registered as a String component named by its key.
        for (String property : System.getProperties().stringPropertyNames()) {
            if (property.startsWith("restx.")) {
                machines.add(ready(property, System.getProperty(property)));
            }
        }
        return new Factory(machines);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private static <T> FactoryMachine ready(String name, T component) {
        // The cast holds because getClass returns the component's own runtime class.
        return new SingletonFactoryMachine<>(0, new NamedComponent<>(Name.of((Class<T>) component.getClass(), name), 0, component));
    }

    private static <T> T component(Factory factory, Class<T> componentClass) {
        return factory.find(Factory.Query.byClass(componentClass)).get(0).getComponent();
    }

    private static void handle(HttpExchange exchange, List<RestxRoute> routes, MetricRegistry metrics, Sessions sessions) throws IOException {
        long start = System.nanoTime();
        RestxRequest req = new RestxRequest(exchange);
        RestxResponse resp = new RestxResponse(exchange);
        Optional<String> cookie = req.getCookieValue(Session.COOKIE);
        Session.setCurrent(sessions.touch(cookie));
        try {
            route(req, resp, routes, metrics);
            Optional<Session> session = Session.current();
            // A cookie is sent only when a session exists and its key differs from the one
            // received, e.g. for a new session; error paths never add one.
            if (session.isPresent() && !cookie.equals(Optional.of(session.get().key))) {
                resp.addCookie(Session.COOKIE, session.get().key);
            }
        } catch (WebException e) {
            fail(resp, e.getStatus(), e.getMessage());
        } catch (NullPointerException | IllegalArgumentException e) {
            fail(resp, HttpStatus.BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            // Anything else becomes a 500 whose body is the exception's toString, with the stack
            // trace on standard error.
            e.printStackTrace();
            fail(resp, HttpStatus.INTERNAL_SERVER_ERROR, e.toString());
        } finally {
            // Cleared in finally so the session does not outlive this request, even when routing
            // throws.
            Session.setCurrent(Optional.<Session>absent());
        }
        // close is outside the try, so a failure while sending propagates to HttpServer and no
        // access line is printed.
        resp.close();
        if (resp.getLogLevel() != RestxLogLevel.QUIET) {
            System.out.printf("%s %s %d %dms%n", req.getHttpMethod(), req.getRestxPath(), resp.getStatus().getCode(),
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
        }
    }

    private static void route(RestxRequest req, RestxResponse resp, List<RestxRoute> routes, MetricRegistry metrics) throws IOException {
        for (RestxRoute route : routes) {
            Optional<RestxRequestMatch> match = route.match(req);
            if (match.isPresent()) {
                // The timer is named by the route's toString and stops even when handle throws.
                try (Timer.Context timer = metrics.timer(route.toString()).time()) {
                    route.handle(match.get(), req, resp);
                }
                return;
            }
        }
        // With no match, the 404 message names the method and path.
        throw new WebException(HttpStatus.NOT_FOUND, "no route matches " + req.getHttpMethod() + " " + req.getRestxPath());
    }

    private static void fail(RestxResponse resp, HttpStatus status, String message) throws IOException {
        // Drops whatever the route wrote so the error text is the whole body; headers already
        // added stay.
        resp.reset();
        resp.setStatus(status);
        resp.setContentType("text/plain; charset=UTF-8");
        // String.valueOf turns a null message, e.g. from a bare NullPointerException, into the
        // text 'null'.
        resp.getOutputStream().write(String.valueOf(message).getBytes(StandardCharsets.UTF_8));
    }
}
