/*
 * Base servlet filter that, during init, looks up a Spring bean whose type is the subclass's
 * generic argument and keeps it in controller for subclasses to use. The bean is looked up by the
 * controller init-param name when that param is set, otherwise by type alone. If no web
 * application context is found, controller stays null.
 */
package qunar.web.security.filter;

import java.lang.reflect.ParameterizedType;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public abstract class AbstractControlFilter<E> implements Filter {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected FilterConfig config;

    protected E controller;

    @Override
    public void init(FilterConfig config) throws ServletException {
        this.config = config;
        // This must follow the assignment of config, because getController reads the servlet
        // context and init-params from it.
        controller = getController();
    }

    @SuppressWarnings("unchecked")
    private E getController() {
        // This only works when the concrete filter directly extends this class with a concrete
        // type argument, such as AuthorizationControlFilter with AuthorizationControl; otherwise
        // the ParameterizedType cast fails.
        Class<E> clazz = (Class<E>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

        WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(config.getServletContext());
        if (wac == null) {
            logger.error("Failed to get the WebApplicationContext from servletContext.");
            return null;
        }

        String controllerId = config.getInitParameter("controller");
        if (controllerId == null || controllerId.isEmpty()) {
            return wac.getBean(clazz);
        }
        return wac.getBean(controllerId, clazz);
    }

    @Override
    public void destroy() {
    }
}
