// Stand-in for an outside library and its monitoring backend, which no registry serves: metrics are kept in one
// metrics-core registry under their name and tags, and reported to the log every 10 seconds.
package qunar.metrics;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Slf4jReporter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public final class Metrics {

    private static final MetricRegistry registry = new MetricRegistry();

    static {
        Slf4jReporter.forRegistry(registry).build().start(10, TimeUnit.SECONDS);
    }

    public static Builder<Timer> timer(String name) {
        return new Builder<Timer>(name, Timer::new);
    }

    public static Builder<Counter> counter(String name) {
        return new Builder<Counter>(name, Counter::new);
    }

    public static final class Builder<T extends Metric> {

        private final String name;

        private final Supplier<T> factory;

        private final Map<String, String> tags = new LinkedHashMap<String, String>();

        Builder(String name, Supplier<T> factory) {
            this.name = name;
            this.factory = factory;
        }

        // a backend would report changes rather than totals; the log shows totals
        public Builder<T> delta() {
            return this;
        }

        public Builder<T> tag(String key, String value) {
            tags.put(key, value);
            return this;
        }

        // the metric kept under the name and tags, made on first use
        @SuppressWarnings("unchecked")
        public T get() {
            String key = name + tags;
            synchronized (registry) {
                Metric metric = registry.getMetrics().get(key);
                return (T) (metric != null ? metric : registry.register(key, factory.get()));
            }
        }
    }
}
