/*
 * Servlet filter that lets a request continue only when the controller bean says no check is
 * needed or that the request is authorized. Otherwise it passes the request to an
 * UnauthorizedHandler and stops the chain. The handler is chosen once, at init, from the handler
 * init-param. No param gives a 403 error response, redirect: gives a redirect to the text after
 * the prefix, and handler: creates the named class with its no-argument constructor. Any exception
 * thrown by the controller is logged and sent to the same handler.
 */
package qunar.web.security.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import qunar.web.security.AuthorizationControl;

/**
 * <filter>
 * <filter-name>AuthorizationControlFilter</filter-name>
 * <filter-class>qunar.web.security.filter.AuthorizationControlFilter</filter-class>
 * <init-param>
 * <param-name>controller</param-name>
 * <param-value>[bean name]</param-value>
 * </init-param>
 * <init-param>
 * <param-name>handler</param-name>
 * <param-value>redirect:[url]</param-value>
 * <param-value>handler:[classname]</param-value>
 * </init-param>
 * </filter>
 * <filter-mapping>
 * <filter-name>AuthorizationControlFilter</filter-name>
 * <url-pattern>/*</url-pattern>
 * </filter-mapping>
 */
public class AuthorizationControlFilter extends AbstractControlFilter<AuthorizationControl> {

    private UnauthorizedHandler handler;

    @Override
    public void init(FilterConfig config) throws ServletException {
        // This must run first so that controller is resolved before any request is checked.
        super.init(config);

        String handlerId = config.getInitParameter("handler");

        if (handlerId == null) {
            // With no handler param, denied requests get a 403 status.
            handler = new ErrorCodeHandler(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        if (handlerId.startsWith("redirect:")) {
            // For the value redirect:/login, the location becomes /login.
            String location = handlerId.substring("redirect:".length());
            logger.debug("if unauthored, redirect to {}", location);
            handler = new RedirectHandler(location);
            return;
        }

        if (handlerId.startsWith("handler:")) {

            String clazz = handlerId.substring("handler:".length());

            Object obj = null;
            try {
                // The named class needs an accessible no-argument constructor; any failure to load
                // or create it aborts filter init.
                obj = Class.forName(clazz).newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("failed to initialize " + clazz, e);
            }

            if (obj instanceof UnauthorizedHandler) {
                handler = (UnauthorizedHandler) obj;
                return;
            } else {
                throw new IllegalArgumentException("Invalid UnauthorizedHandler implementation: " + clazz);
            }
        }

        // Any other non-null value, including an empty string, fails init.
        throw new RuntimeException("invalid handler config: " + handlerId);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest _request = (HttpServletRequest) request;
        HttpServletResponse _response = (HttpServletResponse) response;

        try {
            // isAuthorized is called only when isCheckRequired returns true. A plain denial
            // reaches the handler with a null throwable.
            if (controller.isCheckRequired(_request) && !controller.isAuthorized(_request)) {
                handler.handle(_request, _response, null);
                return;
            }
        } catch (Exception e) {
            logger.error("authorization failed", e);
            // The exception is passed on, so the default handler puts its message into the error
            // response.
            handler.handle(_request, _response, e);
            return;
        }

        // Only requests that need no check, or that passed it, reach the rest of the chain.
        chain.doFilter(_request, _response);
    }

    public interface UnauthorizedHandler {

        /**
         * throwable is null when the request was simply denied, and set when the check itself
         * threw.
         */
        void handle(HttpServletRequest request, HttpServletResponse response, Throwable throwable) throws IOException, ServletException;
    }

    final class ErrorCodeHandler implements UnauthorizedHandler {

        private int statusCode = -1;

        public ErrorCodeHandler(int errorCode) {
            this.statusCode = errorCode;
        }

        @Override
        public void handle(HttpServletRequest request, HttpServletResponse response, Throwable throwable) throws IOException {
            // Sends the configured status, with the exception message as the text, or an empty
            // string for a plain denial.
            response.sendError(statusCode, throwable == null ? "" : throwable.getMessage());
        }
    }

    final class RedirectHandler implements UnauthorizedHandler {

        private String location = null;

        public RedirectHandler(String location) {
            this.location = location;
        }

        @Override
        public void handle(HttpServletRequest request, HttpServletResponse response, Throwable throwable) throws IOException {
            // Denied requests and failed checks both redirect to the same location; the throwable
            // is not used.
            response.sendRedirect(location);
        }
    }
}
