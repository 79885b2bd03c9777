/*
 * Contract for logging a user in by email, checking and ending that login, and reading the current
 * user as a T.
 */
package qunar.web.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface LoginManager<T> {

    void login(String email, HttpServletResponse response);

    boolean isLogin(HttpServletRequest request);

    void logout(HttpServletResponse response);

    T current(HttpServletRequest request);
}
