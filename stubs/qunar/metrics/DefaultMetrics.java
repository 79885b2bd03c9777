// Stand-in for an outside library no registry serves: only what this project calls.
package qunar.metrics;

public enum DefaultMetrics {
    httpRequestTimer("http.request.timer"),
    httpRequestError("http.request.error");

    private final String metricName;

    DefaultMetrics(String metricName) {
        this.metricName = metricName;
    }

    public String metricName() {
        return metricName;
    }
}
