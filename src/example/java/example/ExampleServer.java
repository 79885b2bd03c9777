/*
 * Starts the stub SSO server on a free port and makes it the JVM's HTTP proxy, so SSO calls reach
 * it, then serves the webapp on port 8080 until Jetty stops.
 */
package example;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

import sso.SsoServer;

public class ExampleServer {

    public static void main(String[] args) throws Exception {
        int ssoPort = SsoServer.start(0, "stubs/sso/tokens.properties").getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(ssoPort));

        Server server = new Server(8080);
        server.setHandler(new WebAppContext("src/example/webapp", "/"));
        server.start();
        server.join();
    }
}
