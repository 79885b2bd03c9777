/*
 * Tests QssoClient against the stub SSO server, which is started on a free port before each test
 * and stopped after it. The JVM's HTTP proxy properties point at the stub, so the client's
 * requests reach it instead of the real sign-in service.
 */
package qunar.web.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sso.SsoServer;

public class QssoClientTest {

    private HttpServer sso;

    @Before
    public void startSso() throws Exception {
        sso = SsoServer.start(0, "stubs/sso/tokens.properties");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sso.getAddress().getPort()));
    }

    @After
    public void stopSso() {
        sso.stop(0);
    }

    @Test
    public void verifiesLoginToken() {
        // The test expects t-alice to map to alice, and t-nobody to be absent, which makes the
        // stub answer ret false.
        assertEquals("alice", QssoClient.verityLoginToken("t-alice"));
        assertNull(QssoClient.verityLoginToken("t-nobody"));
    }

    @Test
    public void getsUserInfo() {
        Map<String, Object> info = QssoClient.getUserInfo("bob");
        assertEquals(true, info.get("ret"));
        assertEquals("bob", ((Map<?, ?>) info.get("data")).get("userId"));
    }

    @Test
    public void unreachableServerGivesNoUser() {
        // Stopping the stub first shows that an unreachable server gives a null user and an empty
        // info map rather than an exception.
        sso.stop(0);
        assertNull(QssoClient.verityLoginToken("t-alice"));
        assertTrue(QssoClient.getUserInfo("bob").isEmpty());
    }
}
