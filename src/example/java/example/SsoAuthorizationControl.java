/*
 * Requires a check only for URIs under /user/, and authorizes a request when the SSO server
 * resolves its token parameter to a user id.
 */
package example;

import javax.servlet.http.HttpServletRequest;

import qunar.web.security.AuthorizationControl;
import qunar.web.security.QssoClient;

public class SsoAuthorizationControl implements AuthorizationControl {

    @Override
    public boolean isCheckRequired(HttpServletRequest request) {
        return request.getRequestURI().startsWith("/user/");
    }

    @Override
    public boolean isAuthorized(HttpServletRequest request) {
        return QssoClient.verityLoginToken(request.getParameter("token")) != null;
    }
}
