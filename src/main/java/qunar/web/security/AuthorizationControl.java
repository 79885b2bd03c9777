/*
 * Decides per request whether an authorization check applies and whether the request passes it.
 */
package qunar.web.security;

import javax.servlet.http.HttpServletRequest;

public interface AuthorizationControl {

    boolean isCheckRequired(HttpServletRequest request);

    boolean isAuthorized(HttpServletRequest request);
}
