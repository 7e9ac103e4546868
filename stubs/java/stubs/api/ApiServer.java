/* Replacement for the app's own web API (its server cannot be had), on this machine only: an HTTP
   server on 127.0.0.1 at the port of ApiConstants.apiBaseUrl, answering the form-urlencoded POSTs
   of ApiConstants' endpoints. It hands out session values, registers devices and gives each a
   referral code, keeps feedback, Facebook users, their logouts, shares and purchase reports in
   memory, and serves the plan list from plans.json beside this file. It sells nothing: a purchase
   report is only recorded.
   Start: java -cp target/classes stubs.api.ApiServer [plans.json]   (in tests: ApiServer.start()) */
package stubs.api;

import com.raltavio.callrecord.util.ApiConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    /** The plan list when no file is named: beside this source file (a path from the project folder). */
    public static final String PLANS_FILE = "stubs/java/stubs/api/plans.json";

    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final HttpServer server;
    private final File plansFile;
    private final SecureRandom random = new SecureRandom();

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** Devices by their imei_number (a device sent without one is always a new device). */
    private final List<Map<String, String>> devices = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    /** Facebook users by fbuserid. */
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final List<Map<String, String>> shares = new ArrayList<>();
    private final List<Map<String, String>> purchases = new ArrayList<>();
    private int lastUid = 0;

    public ApiServer(int port, File plansFile) throws IOException {
        this.plansFile = plansFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = URI.create(ApiConstants.apiBaseUrl).getPath();
        server.createContext(base, this::handle);
    }

    /** Starts the server on the port ApiConstants names, with the plans file beside this source. */
    public static ApiServer start() throws IOException {
        return start(new File(PLANS_FILE));
    }

    /** Starts the server on the port ApiConstants names, serving the plans of this file. */
    public static ApiServer start(File plansFile) throws IOException {
        ApiServer apiServer = new ApiServer(port(), plansFile);
        apiServer.server.start();
        return apiServer;
    }

    public void stop() {
        server.stop(0);
    }

    public static int port() {
        return URI.create(ApiConstants.apiBaseUrl).getPort();
    }

    public static void main(String[] args) throws IOException {
        File plans = new File(args.length > 0 ? args[0] : PLANS_FILE);
        ApiServer apiServer = new ApiServer(port(), plans);
        apiServer.server.start();
        System.out.println("App API on " + ApiConstants.apiBaseUrl + " (plans from " + plans + "); Ctrl-C stops it");
    }

    // What it has been sent, for the tests.

    public synchronized List<Map<String, String>> devices() {
        return copy(devices);
    }

    public synchronized List<Map<String, String>> feedback() {
        return copy(feedback);
    }

    public synchronized List<Map<String, String>> users() {
        return copy(new ArrayList<>(users.values()));
    }

    public synchronized List<Map<String, String>> shares() {
        return copy(shares);
    }

    public synchronized List<Map<String, String>> purchases() {
        return copy(purchases);
    }

    public Set<String> sessions() {
        return Collections.unmodifiableSet(sessions);
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> list) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> item : list) {
            result.add(new LinkedHashMap<>(item));
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                reply(exchange, 405, "{\"result\":\"failed\",\"message\":\"POST only\"}");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseForm(readBody(exchange.getRequestBody()));
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
            String answer;
            if (endpoint(path, ApiConstants.apiKeyPref)) {
                answer = key();
            } else if (!endpoint(path, ApiConstants.apiIdPref) && !endpoint(path, ApiConstants.apiFeedbackPref)
                    && !endpoint(path, ApiConstants.apiSlPref) && !endpoint(path, ApiConstants.apiSloPref)
                    && !endpoint(path, ApiConstants.apiSharePref) && !endpoint(path, ApiConstants.apiPdskuPref)) {
                reply(exchange, 404, "{\"result\":\"failed\",\"message\":\"no such endpoint: " + escape(url) + "\"}");
                return;
            } else if (!sessions.contains(value(params, "data"))) {
                answer = failed("invalid data");
            } else if (endpoint(path, ApiConstants.apiIdPref)) {
                answer = register(params);
            } else if (endpoint(path, ApiConstants.apiFeedbackPref)) {
                answer = feedback(params);
            } else if (endpoint(path, ApiConstants.apiSlPref)) {
                answer = socialLogin(params);
            } else if (endpoint(path, ApiConstants.apiSloPref)) {
                answer = socialLogout(params);
            } else if (endpoint(path, ApiConstants.apiSharePref)) {
                answer = share(params);
            } else {
                answer = plans();
            }
            reply(exchange, 200, answer);
        } catch (Exception e) {
            reply(exchange, 500, failed(String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private static boolean endpoint(String path, String url) {
        return path.equals(URI.create(url).getPath());
    }

    private String key() {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.add(session);
        return "{\"result\":\"" + session + "\"}";
    }

    /** The device sent again (same imei_number) keeps its referral code; its fields are updated. */
    private synchronized String register(Map<String, String> params) {
        String imei = value(params, "imei_number");
        Map<String, String> device = null;
        if (!imei.isEmpty()) {
            for (Map<String, String> known : devices) {
                if (imei.equals(known.get("imei_number"))) {
                    device = known;
                }
            }
        }
        if (device == null) {
            device = new LinkedHashMap<>();
            device.put("referral_code", newReferralCode());
            devices.add(device);
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("data")) {
                device.put(param.getKey(), param.getValue());
            }
        }
        return "{\"result\":\"success\",\"referral_code\":\"" + device.get("referral_code") + "\"}";
    }

    private String newReferralCode() {
        while (true) {
            StringBuilder code = new StringBuilder("CR");
            for (int i = 0; i < 6; i++) {
                code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            boolean used = false;
            for (Map<String, String> device : devices) {
                used |= code.toString().equals(device.get("referral_code"));
            }
            if (!used) {
                return code.toString();
            }
        }
    }

    private synchronized String feedback(Map<String, String> params) {
        if (value(params, "feedback").trim().isEmpty()) {
            return failed("feedback is empty");
        }
        Map<String, String> item = new LinkedHashMap<>();
        item.put("imeinumber", value(params, "imeinumber"));
        item.put("feedback", value(params, "feedback"));
        feedback.add(item);
        return "{\"result\":\"success\"}";
    }

    /** A user is known by fbuserid; share_status is "1" once a Facebook share was recorded for its e-mail. */
    private synchronized String socialLogin(Map<String, String> params) {
        String fbUserId = value(params, "fbuserid");
        if (fbUserId.isEmpty()) {
            return failed("fbuserid is missing");
        }
        Map<String, String> user = users.get(fbUserId);
        if (user == null) {
            user = new LinkedHashMap<>();
            user.put("uid", String.valueOf(++lastUid));
            user.put("share_status", "0");
            users.put(fbUserId, user);
        }
        user.put("username", value(params, "username"));
        user.put("email", value(params, "email"));
        user.put("fbuserid", fbUserId);
        user.put("image", value(params, "image"));
        user.put("imei_number", value(params, "imei_number"));
        user.put("logged_in", "1");
        if (sharedByEmail(user.get("email"))) {
            user.put("share_status", "1");
        }
        return "{\"result\":{\"uid\":\"" + user.get("uid") + "\",\"share_status\":\"" + user.get("share_status") + "\"}}";
    }

    private synchronized String socialLogout(Map<String, String> params) {
        String email = value(params, "email");
        boolean found = false;
        for (Map<String, String> user : users.values()) {
            if (!email.isEmpty() && email.equals(user.get("email"))) {
                user.put("logged_in", "0");
                found = true;
            }
        }
        return found ? "{\"result\":\"success\"}" : failed("no such user");
    }

    /** type "facebook" records a share (the trial); "google_play" records a purchase report as it was sent. */
    private synchronized String share(Map<String, String> params) {
        String type = value(params, "type");
        Map<String, String> item = new LinkedHashMap<>(params);
        item.remove("data");
        if (type.equals("facebook")) {
            shares.add(item);
            for (Map<String, String> user : users.values()) {
                if (!value(params, "email_id").isEmpty() && value(params, "email_id").equals(user.get("email"))) {
                    user.put("share_status", "1");
                }
            }
        } else if (type.equals("google_play")) {
            purchases.add(item);
        } else {
            return failed("unknown type");
        }
        return "{\"result\":\"success\"}";
    }

    private boolean sharedByEmail(String email) {
        for (Map<String, String> share : shares) {
            if (email != null && !email.isEmpty() && email.equals(share.get("email_id"))) {
                return true;
            }
        }
        return false;
    }

    private String plans() throws IOException {
        String list = new String(Files.readAllBytes(plansFile.toPath()), StandardCharsets.UTF_8).trim();
        return "{\"result\":" + list + "}";
    }

    private static String failed(String message) {
        return "{\"result\":\"failed\",\"message\":\"" + escape(message) + "\"}";
    }

    private static String value(Map<String, String> params, String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
