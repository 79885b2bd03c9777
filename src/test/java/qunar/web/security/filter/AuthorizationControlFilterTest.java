/*
 * Tests AuthorizationControlFilter by building it over a Spring context of TokenControl beans plus
 * init parameters, then running mock GET requests through it. A request counts as passed when the
 * shared MockFilterChain has recorded it. The tests cover passing requests, the default 403
 * answer, redirect and handler settings, choosing the control bean by name or by type, and init
 * failures for bad handler settings.
 */
package qunar.web.security.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

import qunar.web.security.AuthorizationControl;

public class AuthorizationControlFilterTest {

    /**
     * Writes the thrown exception's message when the check failed, else "unauthorized". It is
     * named by its class in a handler: init parameter.
     */
    public static class MessageHandler implements AuthorizationControlFilter.UnauthorizedHandler {
        @Override
        public void handle(HttpServletRequest request, HttpServletResponse response, Throwable throwable) throws IOException {
            response.getWriter().write(throwable == null ? "unauthorized" : throwable.getMessage());
        }
    }

    // checks paths under /user/ and authorizes one token; the token "boom" makes the check fail
    static class TokenControl implements AuthorizationControl {
        /**
         * The one accepted token, which also names the bean as control-<token>.
         */
        private final String token;

        TokenControl(String token) {
            this.token = token;
        }

        @Override
        public boolean isCheckRequired(HttpServletRequest request) {
            return request.getRequestURI().startsWith("/user/");
        }

        @Override
        public boolean isAuthorized(HttpServletRequest request) {
            if ("boom".equals(request.getParameter("token"))) {
                throw new IllegalStateException("sso down");
            }
            return token.equals(request.getParameter("token"));
        }
    }

    private final MockFilterChain chain = new MockFilterChain();

    /**
     * Each bean becomes a singleton named control- plus its token, and the context is stored under
     * the root web application context attribute, where the filter's init finds it. A null
     * controller or handler leaves that init parameter out.
     */
    private AuthorizationControlFilter filter(String controller, String handler, TokenControl... beans) throws ServletException {
        StaticWebApplicationContext wac = new StaticWebApplicationContext();
        for (TokenControl bean : beans) {
            wac.getBeanFactory().registerSingleton("control-" + bean.token, bean);
        }
        // Spring won't hand out beans from a context that has not been refreshed.
        wac.refresh();
        MockFilterConfig config = new MockFilterConfig(new MockServletContext());
        config.getServletContext().setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, wac);
        if (controller != null) {
            config.addInitParameter("controller", controller);
        }
        if (handler != null) {
            config.addInitParameter("handler", handler);
        }
        AuthorizationControlFilter filter = new AuthorizationControlFilter();
        filter.init(config);
        return filter;
    }

    /**
     * Resetting the shared chain first means chain.getRequest() is non-null afterwards only if
     * this request went through.
     */
    private MockHttpServletResponse get(AuthorizationControlFilter filter, String uri, String token) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
        request.addParameter("token", token);
        MockHttpServletResponse response = new MockHttpServletResponse();
        chain.reset();
        filter.doFilter(request, response, chain);
        return response;
    }

    @Test
    public void passesUncheckedAndAuthorizedRequests() throws Exception {
        AuthorizationControlFilter filter = filter(null, null, new TokenControl("ok"));
        get(filter, "/hello", null);
        assertNotNull(chain.getRequest());
        get(filter, "/user/1", "ok");
        assertNotNull(chain.getRequest());
    }

    @Test
    public void answersUnauthorizedAndFailingChecksWith403ByDefault() throws Exception {
        AuthorizationControlFilter filter = filter(null, null, new TokenControl("ok"));
        // A wrong token gives 403. Token boom makes isAuthorized throw, which also gives 403, with
        // the exception's message as the error message.
        assertEquals(403, get(filter, "/user/1", "bad").getStatus());
        MockHttpServletResponse response = get(filter, "/user/1", "boom");
        assertEquals(403, response.getStatus());
        assertEquals("sso down", response.getErrorMessage());
        assertNull(chain.getRequest());
    }

    @Test
    public void redirectsOrHandsToTheConfiguredHandler() throws Exception {
        // A redirect: value sends the refused client to the path after the prefix instead of
        // answering 403.
        AuthorizationControlFilter filter = filter(null, "redirect:/login", new TokenControl("ok"));
        assertEquals("/login", get(filter, "/user/1", "bad").getRedirectedUrl());

        // With a handler: value the filter passes the failure to that class. MessageHandler's
        // output shows the throwable is null for a plain refusal and the thrown exception
        // otherwise.
        filter = filter(null, "handler:" + MessageHandler.class.getName(), new TokenControl("ok"));
        assertEquals("unauthorized", get(filter, "/user/1", "bad").getContentAsString());
        assertEquals("sso down", get(filter, "/user/1", "boom").getContentAsString());
        assertNull(chain.getRequest());
    }

    @Test
    public void findsTheControlByNameElseByType() throws Exception {
        // With two control beans, the controller parameter picks control-b by bean name, so token
        // a is refused and token b passes.
        AuthorizationControlFilter filter = filter("control-b", null, new TokenControl("a"), new TokenControl("b"));
        assertEquals(403, get(filter, "/user/1", "a").getStatus());
        get(filter, "/user/1", "b");
        assertNotNull(chain.getRequest());

        get(filter(null, null, new TokenControl("a")), "/user/1", "a");
        assertNotNull(chain.getRequest());
    }

    /**
     * A handler value with a prefix other than redirect: or handler: makes init throw.
     */
    @Test(expected = RuntimeException.class)
    public void unknownHandlerConfigFailsInit() throws Exception {
        filter(null, "forward:/login", new TokenControl("ok"));
    }

    /**
     * A handler class that does not implement UnauthorizedHandler makes init throw
     * IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void handlerClassThatIsNoUnauthorizedHandlerFailsInit() throws Exception {
        filter(null, "handler:java.lang.Object", new TokenControl("ok"));
    }
}
