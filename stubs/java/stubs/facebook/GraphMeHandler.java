/* Replacement for Facebook's Graph API /me (Facebook's service cannot be reached here): an https
   URL stream handler that answers GET https://graph.facebook.com/[vX.Y/]me for the access tokens
   added with addUser, with the id, name, email and picture fields asked for, and Facebook's
   OAuthException error (code 190) for any other token. Other graph.facebook.com paths answer a
   Graph error; other hosts go to Java's own https handler.
   Use: make the handler BEFORE any URLStreamHandlerFactory is installed (it keeps Java's https
   handler then), and have the one factory of the JVM return it for "https":
       GraphMeHandler graph = new GraphMeHandler();
       URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? graph : null);
       GraphMeHandler.addUser(token, "1001", "Ann Lee", "ann@example.com"); */
package stubs.facebook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GraphMeHandler extends URLStreamHandler {

    public static final String GRAPH_HOST = "graph.facebook.com";

    private static final Map<String, String[]> users = new ConcurrentHashMap<>();

    /** A URL made with Java's https handler; URLs built on it open with that handler. */
    private final URL javaHttps;

    public GraphMeHandler() {
        try {
            javaHttps = new URL("https://" + GRAPH_HOST + "/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Graph user that /me answers for this access token. */
    public static void addUser(String accessToken, String id, String name, String email) {
        users.put(accessToken, new String[]{id, name, email});
    }

    public static void clearUsers() {
        users.clear();
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (!GRAPH_HOST.equalsIgnoreCase(url.getHost())) {
            return new URL(javaHttps, url.toExternalForm()).openConnection();
        }
        return new GraphConnection(url);
    }

    static Map<String, String> query(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static String error(String message, String type, int code) {
        return "{\"error\":{\"message\":" + quote(message) + ",\"type\":" + quote(type) + ",\"code\":" + code + "}}";
    }

    /** The reply to a /me request: the fields asked for (id and name when none are named). */
    static String me(String[] user, String fields) {
        StringBuilder json = new StringBuilder("{");
        for (String field : (fields == null || fields.isEmpty() ? "id,name" : fields).split(",")) {
            String name = field.trim();
            int dot = name.indexOf('.');
            String base = dot < 0 ? name : name.substring(0, dot);
            String value;
            if (base.equals("id")) {
                value = quote(user[0]);
            } else if (base.equals("name")) {
                value = quote(user[1]);
            } else if (base.equals("email")) {
                value = quote(user[2]);
            } else if (base.equals("picture")) {
                int width = size(name, "width", 50);
                int height = size(name, "height", 50);
                value = "{\"data\":{\"height\":" + height + ",\"is_silhouette\":false,\"url\":"
                        + quote("https://" + GRAPH_HOST + "/" + user[0] + "/picture?width=" + width + "&height=" + height)
                        + ",\"width\":" + width + "}}";
            } else {
                continue;
            }
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(quote(base)).append(':').append(value);
        }
        return json.append('}').toString();
    }

    /** The n of "picture.width(n)". */
    private static int size(String field, String name, int otherwise) {
        int at = field.indexOf(name + "(");
        if (at < 0) {
            return otherwise;
        }
        int end = field.indexOf(')', at);
        return Integer.parseInt(field.substring(at + name.length() + 1, end));
    }

    private static class GraphConnection extends HttpURLConnection {

        private int status;
        private byte[] body;
        private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        GraphConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            if (connected) {
                return;
            }
            connected = true;
            Map<String, String> params = query(url.getQuery());
            String path = url.getPath().replaceFirst("^/v[0-9.]+", "");
            String answer;
            if (!path.equals("/me")) {
                status = 400;
                answer = error("Unsupported request: " + path + " (only /me is answered here)", "GraphMethodException", 100);
            } else if (!"GET".equals(getRequestMethod())) {
                status = 400;
                answer = error("Unsupported " + getRequestMethod() + " request on /me", "GraphMethodException", 100);
            } else {
                String token = params.get("access_token");
                String[] user = token == null ? null : users.get(token);
                if (user == null) {
                    status = 400;
                    answer = error("Invalid OAuth access token.", "OAuthException", 190);
                } else {
                    status = 200;
                    answer = me(user, params.get("fields"));
                }
            }
            body = answer.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            return status;
        }

        @Override
        public String getResponseMessage() throws IOException {
            connect();
            return status == 200 ? "OK" : "Bad Request";
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            if (status >= 400) {
                throw new IOException("Server returned HTTP response code: " + status + " for URL: " + url);
            }
            return new ByteArrayInputStream(body);
        }

        @Override
        public InputStream getErrorStream() {
            return connected && status >= 400 ? new ByteArrayInputStream(body) : null;
        }

        @Override
        public OutputStream getOutputStream() {
            return sent;
        }

        @Override
        public String getContentType() {
            return "application/json; charset=UTF-8";
        }

        @Override
        public String getHeaderField(String name) {
            return "Content-Type".equalsIgnoreCase(name) ? getContentType() : null;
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
