/*
 * Reads the shared Dropwizard metric and health-check registries and the JVM's threads on demand.
 * metrics() groups the registry's current gauges, timers, meters, counters and histograms under
 * fixed keys. healthChecks() runs every registered check at call time, and threadDump() writes a
 * dump of all threads into memory and returns it as UTF-8 text.
 */
package restx.monitor;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.codahale.metrics.jvm.ThreadDump;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class MetricsResource {
    private final MetricRegistry metrics;
    private final HealthCheckRegistry healthChecks;

    public MetricsResource(MetricRegistry metrics, HealthCheckRegistry healthChecks) {
        this.metrics = metrics;
        this.healthChecks = healthChecks;
    }

    public Map metrics() {
        return ImmutableMap.of("gauges", metrics.getGauges(), "timers", metrics.getTimers(), "meters", metrics.getMeters(),
                "counters", metrics.getCounters(), "histograms", metrics.getHistograms());
    }

    public Map healthChecks() {
        // Each call runs the checks again rather than returning stored results.
        return healthChecks.runHealthChecks();
    }

    public String threadDump() {
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        new ThreadDump(ManagementFactory.getThreadMXBean()).dump(dump);
        return dump.toString(StandardCharsets.UTF_8);
    }
}
