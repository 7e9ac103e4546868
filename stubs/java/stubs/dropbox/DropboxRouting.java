/* The host side of the Dropbox replacement (tests, the start): routes the Dropbox SDK's https requests for api.dropboxapi.com and content.dropboxapi.com to DropboxServer in process, with no change to the app. */
package stubs.dropbox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The SDK's StandardHttpRequestor opens its connections with URL.openConnection, so an https URL
 * stream handler sees every request. A JVM takes one URL stream handler factory only, and
 * Robolectric loads these classes anew in each sandbox, so the folder of the replacement is kept
 * in a system property that the handler reads on every request. The host sets the JVM's one
 * factory to return handler(next) for "https", next answering other https hosts (such as
 * stubs/facebook's GraphMeHandler), and names the folder with setFolder.
 */
public final class DropboxRouting {

    private static final String DIR_PROPERTY = "stubs.dropbox.dir";

    private DropboxRouting() {
    }

    /** The folder of the DropboxServer that answers; with null, requests fail as if the Dropbox hosts could not be found. */
    public static void setFolder(File dir) {
        if (dir == null) {
            System.clearProperty(DIR_PROPERTY);
        } else {
            System.setProperty(DIR_PROPERTY, dir.getAbsolutePath());
        }
    }

    /**
     * An https handler that answers the Dropbox hosts in process and passes other hosts to next,
     * or to the JDK's own handler when next is null; it must be made before a factory is set.
     */
    public static URLStreamHandler handler(URLStreamHandler next) {
        try {
            // Made before the factory is set, this URL keeps the JDK's https handler.
            return new Handler(new URL("https://localhost/"), next);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Handler extends URLStreamHandler {

        private final URL jdkHttps;
        private final URLStreamHandler next;

        Handler(URL jdkHttps, URLStreamHandler next) {
            this.jdkHttps = jdkHttps;
            this.next = next;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, null);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            if (DropboxServer.API_HOST.equalsIgnoreCase(url.getHost()) || DropboxServer.CONTENT_HOST.equalsIgnoreCase(url.getHost())) {
                // The connection given for the Dropbox hosts is a plain HttpURLConnection, not an
                // HttpsURLConnection as the JDK's https handler returns, so code that casts it to
                // HttpsURLConnection fails here.
                return new LocalConnection(url);
            }
            // A URL made against the context inherits its handler, the JDK's one.
            URL real = next != null ? new URL(null, url.toExternalForm(), next) : new URL(jdkHttps, url.toExternalForm());
            // Handlers of other replacements may not take a proxy; a direct connection needs none.
            boolean direct = proxy == null || (next != null && proxy == Proxy.NO_PROXY);
            return direct ? real.openConnection() : real.openConnection(proxy);
        }
    }

    /** Buffers the request, hands it to the replacement when the response is first asked for. */
    private static final class LocalConnection extends HttpURLConnection {

        private final ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
        private Map<String, List<String>> requestHeaders;
        private DropboxServer.Response response;

        LocalConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            // Connecting reaches no network and never fails here; an unset folder shows only when
            // the response is first asked for, as UnknownHostException, where the JDK's connection
            // fails already in connect.
            if (!connected) {
                requestHeaders = getRequestProperties();
                connected = true;
            }
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            if (!doOutput) {
                throw new ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
            }
            connect();
            return requestBody;
        }

        private DropboxServer.Response respond() throws IOException {
            if (response == null) {
                connect();
                String dir = System.getProperty(DIR_PROPERTY);
                if (dir == null) {
                    throw new UnknownHostException(url.getHost());
                }
                response = new DropboxServer(new File(dir)).handle(method, url.getHost(), url.getPath(), requestHeaders, requestBody.toByteArray());
            }
            return response;
        }

        @Override
        public int getResponseCode() throws IOException {
            return respond().code;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            DropboxServer.Response r = respond();
            if (r.code >= 400) {
                // Every error code gives a plain IOException, where the JDK's connection throws
                // FileNotFoundException for 404 and 410.
                throw new IOException("Server returned HTTP response code: " + r.code + " for URL: " + url);
            }
            return new ByteArrayInputStream(r.body);
        }

        @Override
        public InputStream getErrorStream() {
            return response != null && response.code >= 400 ? new ByteArrayInputStream(response.body) : null;
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            try {
                return Collections.unmodifiableMap(respond().headers);
            } catch (IOException e) {
                return Collections.emptyMap();
            }
        }

        @Override
        public String getHeaderField(String name) {
            List<String> values = getHeaderFields().get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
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
