// Stand-in for an outside library no registry serves: metrics-core's timer.
package qunar.metrics;

public class Timer extends com.codahale.metrics.Timer {
}
