// Stand-in for an outside library no registry serves: metrics-core's counter.
package qunar.metrics;

public class Counter extends com.codahale.metrics.Counter {
}
