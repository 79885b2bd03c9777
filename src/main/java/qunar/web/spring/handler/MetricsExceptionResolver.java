/*
 * Spring exception resolver with the highest precedence that only counts each handler exception
 * against the request's matched path through HttpMetricsInterceptor. It then returns null so the
 * following resolvers still handle the exception.
 */
package qunar.web.spring.handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.SimpleMappingExceptionResolver;

import qunar.web.spring.interceptor.HttpMetricsInterceptor;

public class MetricsExceptionResolver extends SimpleMappingExceptionResolver {

    public MetricsExceptionResolver() {
        setOrder(Integer.MIN_VALUE);
    }

    @Override
    protected ModelAndView doResolveException(
            HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        if (ex == null) {
            return null;
        }

        HttpMetricsInterceptor.monitorError(request, ex);

        return null;
    }
}
