/*
 * Spring MVC interceptor that times each request against its matched URL pattern and counts errors
 * per pattern and exception class. preHandle starts a timer context and stores it as a request
 * attribute. postHandle and afterCompletion both stop it and remove the attribute, so whichever
 * runs first stops it and the other finds nothing. Timers and counters are created once per key
 * and cached in a shared, size-bounded concurrent map. Requests without a best-matching pattern
 * are neither timed nor counted.
 */
package qunar.web.spring.interceptor;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ModelAndView;

import qunar.metrics.Counter;
import qunar.metrics.DefaultMetrics;
import qunar.metrics.Metrics;
import qunar.metrics.Timer;

/**
 * 需要在http服务请求的时候, 记录requests timer and requests error counter
 */
public class HttpMetricsInterceptor implements HandlerInterceptor {

    private static final String REQUEST_METRICS_ATTRIBUTE = "__REQUEST_METRICS_ATTRIBUTE__";

    /**
     * The map is bounded at 2000 entries, so many distinct patterns or exception types cannot grow
     * it without limit. Once an entry is evicted, the next request for that key simply builds a
     * new metric object.
     */
    private static final ConcurrentMap<String, Object> metrics = new ConcurrentLinkedHashMap.Builder<String, Object>()
            .maximumWeightedCapacity(2000).build();

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws Exception {
        start(request);

        // Always returns true, so the interceptor never blocks a request.
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
            ModelAndView modelAndView) throws Exception {
        stop(request);
    }

    private void stop(HttpServletRequest request) {
        Object attribute = request.getAttribute(REQUEST_METRICS_ATTRIBUTE);

        if (attribute == null) {
            return;
        }

        Timer.Context timer = (Timer.Context) attribute;

        timer.stop();
        // Removing the attribute keeps afterCompletion from stopping the same context a second
        // time after postHandle.
        request.removeAttribute(REQUEST_METRICS_ATTRIBUTE);
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        stop(request);

        if (ex == null) {
            return;
        }

        // Only an Error found as the cause of ex is counted here; other exceptions are counted by
        // callers of monitorError, such as MetricsExceptionResolver.
        Throwable cause = ex.getCause();
        if (cause == null) {
            return;
        }

        if (!(cause instanceof Error)) {
            return;
        }

        monitorError(request, cause);
    }

    private void start(HttpServletRequest request) {
        Object attribute = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);

        if (attribute == null) {
            return;
        }

        String path = attribute.toString();

        // 对于一个固定的request path, 创建一个对应的timer metrics对象, 不需要对于每次请求都创建
        String metricName = DefaultMetrics.httpRequestTimer.metricName();

        // For example, metric name M and pattern /users/{id} give the key M-/users/{id}, so every
        // id shares one timer.
        String key = metricName + "-" + path;

        Timer timer = (Timer) metrics.get(key);

        if (timer == null) {
            timer = Metrics.timer(metricName).tag("uri", path).get();

            // If two threads race, putIfAbsent keeps the first timer stored and the loser switches
            // to it, so one key never has two timers.
            Timer old = (Timer) metrics.putIfAbsent(key, timer);

            if (old != null) {
                timer =  old;
            }
        }

        Timer.Context context = timer.time();

        request.setAttribute(REQUEST_METRICS_ATTRIBUTE, context);
    }

    /**
     * Public and static so the exception resolver can call it without an interceptor instance. The
     * key joins metric name, path and exception class, as in
     * M-/users/{id}-java.lang.IllegalStateException.
     */
    public static void monitorError(HttpServletRequest request, Throwable ex) {
        if (ex == null) {
            return;
        }

        Object attribute = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);

        if (attribute == null) {
            return;
        }

        String path = attribute.toString();

        String metricName = DefaultMetrics.httpRequestError.metricName();

        String canonicalName = ex.getClass().getCanonicalName();
        // getCanonicalName is null for anonymous and local classes, so those are counted under
        // java.lang.Throwable.
        String exName = canonicalName == null ? "java.lang.Throwable" : canonicalName;
        String key = metricName + "-" + path + "-" + exName;

        Counter counter = (Counter) metrics.get(key);
        if (counter == null) {
            counter = Metrics.counter(metricName).delta().tag("uri", path).tag("ex", exName).get();

            // As with timers, putIfAbsent leaves a single counter per key when threads race.
            Counter old = (Counter) metrics.putIfAbsent(key, counter);

            if (old != null) {
                counter = old;
            }
        }

        counter.inc();
    }
}
