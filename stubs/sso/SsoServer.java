// Stand-in for the SSO server QssoClient calls (sso.example), a sign-in service that can't be had here: on 127.0.0.1
// it answers verifytoken.php and getinfo.php from a properties file of login token = user id.
package sso;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class SsoServer {

    private static final ObjectMapper mapper = new ObjectMapper();

    // port 0: any free port
    public static HttpServer start(int port, String tokensFile) throws IOException {
        final Properties tokens = new Properties();
        try (InputStream in = new FileInputStream(tokensFile)) {
            tokens.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/verifytoken.php", exchange -> answer(exchange, tokens.getProperty(param(exchange, "token"))));
        server.createContext("/api/getinfo.php", exchange -> {
            String userId = param(exchange, "userId");
            answer(exchange, tokens.containsValue(userId) ? userId : null);
        });
        server.start();
        return server;
    }

    private static String param(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    private static void answer(HttpExchange exchange, String userId) throws IOException {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("ret", userId != null);
        if (userId != null) {
            body.put("data", Collections.singletonMap("userId", userId));
        }
        byte[] json = mapper.writeValueAsBytes(body);
        exchange.sendResponseHeaders(200, json.length);
        exchange.getResponseBody().write(json);
        exchange.close();
    }
}
