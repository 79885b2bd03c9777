/*
 * Calls an HTTP single sign-on service to turn a login token into a user id and to fetch user info
 * for an id. Both public methods URL-encode their argument, append it to a fixed endpoint and pass
 * the result to one request helper. That helper reads the JSON body into a map and returns an
 * empty map when an IOException occurs. The mapper and type reference are static and shared by
 * every call.
 */
package qunar.web.security;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qunar.agile.Closer;
import qunar.api.json.JsonMapper;
import qunar.api.json.MapperBuilder;

public class QssoClient {
    private static final Logger logger = LoggerFactory.getLogger(QssoClient.class);

    private static final String URL_USER_INFO = "http://sso.example/api/getinfo.php?userId=";
    private static final String URL_VERIFY_TOKEN = "http://sso.example/api/verifytoken.php?token=";

    private static final JsonMapper mapper = MapperBuilder.create().build();

    /**
     * Returns data.userId only when the response's ret field is Boolean.TRUE. A failed request
     * yields an empty map, so ret is absent and null is returned.
     */
    public static String verityLoginToken(String token) {
        Map<?, ?> ret = request(URL_VERIFY_TOKEN + encodeParam(token));
        if (Boolean.TRUE.equals(ret.get("ret"))) {
            Map<?, ?> data = (Map<?, ?>) ret.get("data");
            return (String) data.get("userId");
        }
        return null;
    }

    public static Map<String, Object> getUserInfo(final String loginId) {
        return request(URL_USER_INFO + encodeParam(loginId));
    }

    private static String encodeParam(String value) {
        try {
            // String.valueOf turns a null argument into the text null before encoding, so the
            // encoder never receives null.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private static TypeReference<Map<String, Object>> type = new TypeReference<Map<String, Object>>() {
    };

    private static Map<String, Object> request(String url) {
        // the query may carry the login token, so it is kept out of the logs
        int queryStart = url.indexOf('?');
        String loggedUrl = queryStart < 0 ? url : url.substring(0, queryStart);
        logger.debug("request url: {}", loggedUrl);
        InputStreamReader reader = null;
        try {
            URLConnection conn = new URL(url).openConnection();
            conn.setDoOutput(true);
            // The connection waits up to 10 seconds to connect and 5 seconds per read. A timeout
            // raises an IOException, which the catch below turns into an empty map.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(5000);

            reader = new InputStreamReader(conn.getInputStream(), Charsets.UTF_8);
            return mapper.readValue(reader, type);
        } catch (IOException e) {
            logger.error("request failed, url=" + loggedUrl, e);
        } finally {
            Closer.close(reader);
        }
        // Reached only after an IOException has been logged, so callers receive an empty map
        // rather than null.
        return Collections.emptyMap();
    }
}
