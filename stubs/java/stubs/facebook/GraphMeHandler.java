/* Replacement for Facebook's Graph API /me (Facebook's service cannot be reached here): an https
   URL stream handler that answers a GET of https://graph.facebook.com/[vX.Y/]me with the id, name
   and email that addUser gave for the request's access_token; any other graph.facebook.com request
   gets an error, other hosts go to Java's own https handler.
   Use: make the handler BEFORE any URLStreamHandlerFactory is installed (it keeps Java's https
   handler then), and have the one factory of the JVM return it for "https":
       GraphMeHandler graph = new GraphMeHandler();
       URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? graph : null);
       GraphMeHandler.addUser(token, "1001", "Ann Lee", "ann@example.com"); */
package stubs.facebook;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GraphMeHandler extends URLStreamHandler {

    private static final String GRAPH_HOST = "graph.facebook.com";

    /** The /me answer of each access token. */
    private static final Map<String, String> users = new ConcurrentHashMap<>();

    /** A URL made with Java's https handler; URLs built on it open with that handler. */
    private final URL javaHttps;

    public GraphMeHandler() {
        try {
            javaHttps = new URL("https://" + GRAPH_HOST + "/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Graph user that /me answers for this access token; a null email is left out, as when the user declines it. */
    public static void addUser(String accessToken, String id, String name, String email) {
        users.put(accessToken, "{\"id\":" + quote(id) + ",\"name\":" + quote(name) + (email == null ? "" : ",\"email\":" + quote(email)) + "}");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Only the proxy-less openConnection is overridden; a request made with a Proxy reaches
     * URLStreamHandler's default, which throws UnsupportedOperationException, for every host.
     */
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (!GRAPH_HOST.equalsIgnoreCase(url.getHost())) {
            return new URL(javaHttps, url.toExternalForm()).openConnection();
        }
        return new GraphConnection(url);
    }

    private static class GraphConnection extends HttpURLConnection {

        private byte[] body;

        GraphConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            if (connected) {
                return;
            }
            connected = true;
            String user = null;
            // The fields parameter is ignored: id, name and email are always returned, where the
            // real /me gives only id and name unless fields asks for more.
            if ("GET".equals(getRequestMethod()) && url.getPath().matches("(/v[0-9.]+)?/me") && url.getQuery() != null) {
                for (String pair : url.getQuery().split("&")) {
                    if (pair.startsWith("access_token=")) {
                        user = users.get(URLDecoder.decode(pair.substring(13), "UTF-8"));
                    }
                }
            }
            responseCode = user != null ? 200 : 400;
            body = (user != null ? user : "{\"error\":{\"message\":\"only /me of an added token is answered here\"}}").getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            return responseCode;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            if (responseCode >= 400) {
                throw new IOException("Server returned HTTP response code: " + responseCode + " for URL: " + url);
            }
            return new ByteArrayInputStream(body);
        }

        @Override
        public InputStream getErrorStream() {
            return connected && responseCode >= 400 ? new ByteArrayInputStream(body) : null;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
