/* Replacement for the Dropbox API servers (api.dropboxapi.com, content.dropboxapi.com), which can't be reached from here: the calls the app makes (users/get_current_account, files/get_metadata, files/upload, files/download) answered in process, with one account and the files kept in a folder. DropboxRouting sends the SDK's requests here. */
package stubs.dropbox;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The folder holds account.properties (the access token, e-mail and display name of the one
 * account) and files/, the root of that account's Dropbox. A request without that token gets 401;
 * a missing file gets the API's 409 path/not_found error.
 */
public final class DropboxServer {

    public static final String API_HOST = "api.dropboxapi.com";
    public static final String CONTENT_HOST = "content.dropboxapi.com";

    private static final JsonFactory JSON = new JsonFactory();

    private final File dir;

    public DropboxServer(File dir) {
        this.dir = dir;
    }

    /** Sets the one account of the server in dir; files already kept there stay. */
    public static DropboxServer create(File dir, String accessToken, String email, String displayName) throws IOException {
        Properties account = new Properties();
        account.setProperty("token", accessToken);
        account.setProperty("email", email);
        account.setProperty("name", displayName);
        new File(dir, "files").mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "account.properties"))) {
            account.store(out, "Dropbox replacement account");
        }
        return new DropboxServer(dir);
    }

    /** The file kept under a Dropbox path such as "/database.zip" (case-insensitive), or null. */
    public File getFile(String path) {
        File file = resolve(path, false);
        return file != null && file.isFile() ? file : null;
    }

    /** One HTTP response: status code, headers and body. */
    public static final class Response {
        public final int code;
        public final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final byte[] body;

        Response(int code, String contentType, byte[] body) {
            this.code = code;
            this.body = body;
            headers.put("Content-Type", Collections.singletonList(contentType));
            headers.put("X-Dropbox-Request-Id", Collections.singletonList(UUID.randomUUID().toString().replace("-", "")));
        }
    }

    /** Answers one request; headers are looked up without regard to case. */
    public Response handle(String method, String host, String path, Map<String, List<String>> headers, byte[] body) {
        Map<String, List<String>> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        requestHeaders.putAll(headers);
        String function = path.startsWith("/2/") ? path.substring(3) : path;
        try {
            Properties account = account();
            if (account == null || !("Bearer " + account.getProperty("token")).equals(first(requestHeaders, "Authorization"))) {
                return json(401, error("invalid_access_token/", tag("invalid_access_token")));
            }
            if (!"POST".equals(method)) {
                return text(400, "Error in call to API function \"" + function + "\": Only POST is allowed.");
            }
            // The account is fixed: namespace ids "1", type basic and an id made from the e-mail,
            // and optional fields the real API may add, such as country, are left out.
            if (API_HOST.equals(host) && function.equals("users/get_current_account")) {
                return json(200, account(account));
            }
            if (API_HOST.equals(host) && function.equals("files/get_metadata")) {
                // Only the path field of the argument is read; options such as include_deleted are
                // ignored.
                File file = resolve(string(parseObject(new String(body, StandardCharsets.UTF_8)), "path"), false);
                return file != null ? json(200, metadata(file)) : notFound();
            }
            if (CONTENT_HOST.equals(host) && function.equals("files/upload")) {
                // Every upload overwrites: the mode, autorename and client_modified fields are
                // ignored, where the real API's default mode add can answer with a conflict for an
                // existing file, and there is no limit on body size, unlike the real 150 MB limit.
                return upload(parseObject(first(requestHeaders, "Dropbox-API-Arg")), body);
            }
            if (CONTENT_HOST.equals(host) && function.equals("files/download")) {
                Map<String, Object> arg = parseObject(first(requestHeaders, "Dropbox-API-Arg"));
                File file = resolve(string(arg, "path"), false);
                String rev = (String) arg.get("rev");
                // Only the current content can be downloaded: a rev of an older revision gives
                // path/not_found where the real API returns that revision, and a folder gives
                // not_found where the real API gives not_file.
                if (file == null || !file.isFile() || (rev != null && !rev.equals(rev(file)))) {
                    return notFound();
                }
                Response response = new Response(200, "application/octet-stream", read(file));
                response.headers.put("Dropbox-API-Result", Collections.singletonList(write(metadata(file), true)));
                return response;
            }
            return text(400, "Unknown API function: \"" + function + "\"");
        } catch (IllegalArgumentException e) {
            return text(400, "Error in call to API function \"" + function + "\": " + e.getMessage());
        } catch (IOException e) {
            return text(500, "Internal server error: " + e);
        }
    }

    /** Stores the file, replacing one of the same name (the app uploads with mode "overwrite"). */
    private Response upload(Map<String, Object> arg, byte[] body) throws IOException {
        File target = resolve(string(arg, "path"), true);
        if (target == null) {
            return json(409, error("path/malformed_path/", uploadFailed(tag("malformed_path"))));
        }
        if (target.isDirectory()) {
            return conflict("folder");
        }
        target.getParentFile().mkdirs();
        File temp = new File(target.getParentFile(), "." + target.getName() + ".upload");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(body);
        }
        if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
            throw new IOException("cannot store " + target);
        }
        return json(200, metadata(target));
    }

    private Properties account() throws IOException {
        File file = new File(dir, "account.properties");
        if (!file.isFile()) {
            return null;
        }
        Properties account = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            account.load(in);
        }
        return account;
    }

    /**
     * Finds the file or folder of a Dropbox path under files/, matching each name without regard to
     * case as Dropbox does. With create, a missing last part gives a new file there (its folders
     * are made on upload). Null for a malformed path or a missing folder on the way.
     */
    private File resolve(String path, boolean create) {
        if (path == null || !path.startsWith("/") || path.endsWith("/")) {
            return null;
        }
        File current = new File(dir, "files");
        String[] parts = path.substring(1).split("/");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.isEmpty() || part.equals(".") || part.equals("..") || part.startsWith(".") && part.endsWith(".upload")) {
                return null;
            }
            File next = new File(current, part);
            File[] children = current.listFiles();
            if (!next.exists() && children != null) {
                for (File child : children) {
                    if (child.getName().equalsIgnoreCase(part)) {
                        next = child;
                    }
                }
            }
            if (!next.exists() && !create) {
                return null;
            }
            current = next;
        }
        return current;
    }

    private String pathDisplay(File file) {
        String root = new File(dir, "files").getAbsolutePath();
        return file.getAbsolutePath().substring(root.length()).replace(File.separatorChar, '/');
    }

    private Map<String, Object> metadata(File file) throws IOException {
        String display = pathDisplay(file);
        String modified = iso(file.lastModified());
        Map<String, Object> metadata = new LinkedHashMap<>();
        // File metadata leaves out fields the real API returns, such as content_hash and
        // is_downloadable, and both modified times are just the file's own modification time.
        metadata.put(".tag", file.isDirectory() ? "folder" : "file");
        metadata.put("name", file.getName());
        // The id is a hash of the lower-case path, so renaming or moving a file changes it,
        // whereas a real Dropbox id stays with the file.
        metadata.put("id", "id:" + hex(display.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8), 11));
        if (file.isDirectory()) {
            metadata.put("path_lower", display.toLowerCase(Locale.ROOT));
            metadata.put("path_display", display);
            return metadata;
        }
        metadata.put("client_modified", modified);
        metadata.put("server_modified", modified);
        metadata.put("rev", rev(file));
        metadata.put("size", file.length());
        metadata.put("path_lower", display.toLowerCase(Locale.ROOT));
        metadata.put("path_display", display);
        return metadata;
    }

    /** The revision names the content: the start of its SHA-256, in hex. */
    private static String rev(File file) throws IOException {
        return hex(read(file), 8);
    }

    private static Map<String, Object> account(Properties account) {
        String email = account.getProperty("email");
        String displayName = account.getProperty("name");
        String[] words = displayName.trim().split("\\s+");
        StringBuilder initials = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        Map<String, Object> name = new LinkedHashMap<>();
        name.put("given_name", words[0]);
        name.put("surname", words.length > 1 ? displayName.trim().substring(words[0].length()).trim() : "");
        name.put("familiar_name", words[0]);
        name.put("display_name", displayName);
        name.put("abbreviated_name", initials.toString());
        Map<String, Object> rootInfo = new LinkedHashMap<>();
        rootInfo.put(".tag", "user");
        rootInfo.put("root_namespace_id", "1");
        rootInfo.put("home_namespace_id", "1");
        byte[] emailBytes = email.getBytes(StandardCharsets.UTF_8);
        Map<String, Object> result = new LinkedHashMap<>();
        // An account id is "dbid:" and 35 more characters.
        result.put("account_id", "dbid:" + hex(emailBytes, 18).substring(0, 35));
        result.put("name", name);
        result.put("email", email);
        result.put("email_verified", true);
        result.put("disabled", false);
        result.put("locale", "en");
        result.put("referral_link", "https://db.tt/" + hex(emailBytes, 4));
        result.put("is_paired", false);
        result.put("account_type", tag("basic"));
        result.put("root_info", rootInfo);
        return result;
    }

    private Response notFound() throws IOException {
        Map<String, Object> lookup = tag("path");
        lookup.put("path", tag("not_found"));
        return json(409, error("path/not_found/", lookup));
    }

    private Response conflict(String what) throws IOException {
        Map<String, Object> reason = tag("conflict");
        reason.put("conflict", tag(what));
        return json(409, error("path/conflict/" + what + "/", uploadFailed(reason)));
    }

    private static Map<String, Object> uploadFailed(Map<String, Object> reason) {
        Map<String, Object> failed = tag("path");
        failed.put("reason", reason);
        failed.put("upload_session_id", UUID.randomUUID().toString().replace("-", ""));
        return failed;
    }

    private static Map<String, Object> error(String summary, Map<String, Object> error) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error_summary", summary);
        body.put("error", error);
        return body;
    }

    private static Map<String, Object> tag(String tag) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put(".tag", tag);
        return value;
    }

    private static Response json(int code, Map<String, Object> body) throws IOException {
        return new Response(code, "application/json", write(body, false).getBytes(StandardCharsets.UTF_8));
    }

    private static Response text(int code, String body) {
        return new Response(code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String first(Map<String, List<String>> headers, String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static String string(Map<String, Object> arg, String field) {
        Object value = arg.get(field);
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("missing required field \"" + field + "\"");
        }
        return (String) value;
    }

    /** Header values carry only ASCII, so other characters are written as \\u escapes there. */
    private static String write(Object value, boolean headerSafe) throws IOException {
        StringWriter out = new StringWriter();
        JsonGenerator generator = JSON.createGenerator(out);
        if (headerSafe) {
            generator.setHighestNonEscapedChar(0x7E);
        }
        writeValue(generator, value);
        generator.flush();
        return out.toString();
    }

    private static void writeValue(JsonGenerator generator, Object value) throws IOException {
        if (value instanceof Map) {
            generator.writeStartObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                generator.writeFieldName((String) entry.getKey());
                writeValue(generator, entry.getValue());
            }
            generator.writeEndObject();
        } else if (value instanceof String) {
            generator.writeString((String) value);
        } else if (value instanceof Boolean) {
            generator.writeBoolean((Boolean) value);
        } else if (value instanceof Long) {
            generator.writeNumber((Long) value);
        } else {
            generator.writeNull();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseObject(String text) throws IOException {
        if (text == null) {
            throw new IllegalArgumentException("missing the Dropbox-API-Arg header");
        }
        try (JsonParser parser = JSON.createParser(text)) {
            Object value = readValue(parser, parser.nextToken());
            if (!(value instanceof Map)) {
                throw new IllegalArgumentException("the argument is not a JSON object: " + text);
            }
            return (Map<String, Object>) value;
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new IllegalArgumentException("could not decode the argument as JSON: " + e.getOriginalMessage());
        }
    }

    private static Object readValue(JsonParser parser, JsonToken token) throws IOException {
        if (token == JsonToken.START_OBJECT) {
            Map<String, Object> object = new LinkedHashMap<>();
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String field = parser.getCurrentName();
                object.put(field, readValue(parser, parser.nextToken()));
            }
            return object;
        }
        if (token == JsonToken.START_ARRAY) {
            List<Object> array = new ArrayList<>();
            for (JsonToken next = parser.nextToken(); next != JsonToken.END_ARRAY; next = parser.nextToken()) {
                array.add(readValue(parser, next));
            }
            return array;
        }
        if (token == JsonToken.VALUE_STRING) {
            return parser.getText();
        }
        if (token == JsonToken.VALUE_TRUE || token == JsonToken.VALUE_FALSE) {
            return parser.getBooleanValue();
        }
        if (token == JsonToken.VALUE_NUMBER_INT) {
            return parser.getLongValue();
        }
        return null;
    }

    private static String iso(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** The first bytes of the SHA-256 of data, in hex. */
    private static String hex(byte[] data, int bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < bytes; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }
}
