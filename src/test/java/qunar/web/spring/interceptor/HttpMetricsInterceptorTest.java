/*
 * Runs ExampleController through MockMvc with HttpMetricsInterceptor and MetricsExceptionResolver.
 * It then reads back the timers and error counters they record in the static Metrics registry.
 * Timers are keyed by URI pattern, and errors by URI pattern and exception class name.
 */
package qunar.web.spring.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import example.ExampleController;

import org.junit.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import qunar.metrics.DefaultMetrics;
import qunar.metrics.Metrics;
import qunar.web.spring.handler.MetricsExceptionResolver;

public class HttpMetricsInterceptorTest {

    /**
     * The registry lives for the whole JVM, so counts add up across tests. Each URI is used in
     * only one test to keep the expected counts exact.
     */
    private final MockMvc mvc = MockMvcBuilders.standaloneSetup(new ExampleController())
            .addInterceptors(new HttpMetricsInterceptor())
            .setHandlerExceptionResolvers(new MetricsExceptionResolver()).build();

    /**
     * fail throws an AssertionError, which catch (Exception) does not take, so the test fails if
     * perform returns normally.
     */
    private long errors(String uri, String ex) {
        try {
            mvc.perform(get(uri));
            fail(uri + " should fail");
        } catch (Exception expected) {
        }
        return errorCount(uri, ex);
    }

    private static long errorCount(String uri, String ex) {
        return Metrics.counter(DefaultMetrics.httpRequestError.metricName()).tag("uri", uri).tag("ex", ex).get().getCount();
    }

    private static long timerCount(String uri) {
        return Metrics.timer(DefaultMetrics.httpRequestTimer.metricName()).tag("uri", uri).get().getCount();
    }

    @Test
    public void timesRequestsUnderTheirPattern() throws Exception {
        mvc.perform(get("/hello/alice"));
        mvc.perform(get("/hello/bob"));
        // Both requests are timed under the pattern /hello/{name}, not under their concrete URIs.
        assertEquals(2, timerCount("/hello/{name}"));
    }

    @Test
    public void countsExceptionsByPatternAndClass() {
        assertEquals(1, errors("/fail", "java.lang.IllegalStateException"));
        assertEquals(1, timerCount("/fail"));
    }

    @Test
    public void countsErrorsOnceUnderTheirClass() {
        assertEquals(1, errors("/crash", "java.lang.AssertionError"));
        // The AssertionError is counted under its own class only, with nothing recorded under
        // NestedServletException.
        assertEquals(0, errorCount("/crash", "org.springframework.web.util.NestedServletException"));
    }
}
