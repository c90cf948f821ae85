/*
 * Stand-in for the monitoring web service, so that the client's jobs run on this machine. It keeps
 * custom service checks (monitoring/service) and contact groups (alerting/contact) in memory,
 * requires basic authentication and an X-CSRF-TOKEN fetched per endpoint with HEAD, and answers
 * errors with an errorMessage header and the same words as a plain-text body.
 */
package monitoring.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class MonitoringServiceStub implements HttpRequestHandler {

    private static final String CSRF_TOKEN_HEADER_NAME = "X-CSRF-TOKEN";

    private static final String MISSING_VALUE = "_null";

    /**
     * The key fields of each endpoint's entries, in the order of the path segments. PUT and POST
     * take the first three from the path, GET filters on three or more, DELETE names all of them.
     */
    private static final Map<String, String[]> KEY_FIELDS = new LinkedHashMap<String, String[]>();
    static {
        KEY_FIELDS.put("monitoring/service", new String[] { "space", "appliance", "component", "serviceTemplate", "serviceName" });
        KEY_FIELDS.put("alerting/contact", new String[] { "space", "appliance", "component", "contactGroup" });
    }

    private static final int PATH_KEYS = 3;

    private final Gson gson = new Gson();
    private final String authorization;
    private final Map<String, List<JsonObject>> entries = new HashMap<String, List<JsonObject>>();
    private final Map<String, Set<String>> tokens = new HashMap<String, Set<String>>();
    private HttpServer server;

    public MonitoringServiceStub(String user, String password) {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        for (String endpoint : KEY_FIELDS.keySet()) {
            entries.put(endpoint, new ArrayList<JsonObject>());
            tokens.put(endpoint, new HashSet<String>());
        }
    }

    /**
     * Listens on the loopback address; port 0 picks a free port. Returns the port.
     */
    public int start(int port) throws IOException {
        server = ServerBootstrap.bootstrap().setLocalAddress(InetAddress.getLoopbackAddress()).setListenerPort(port)
                .registerHandler("*", this).create();
        server.start();
        return server.getLocalPort();
    }

    public void stop() {
        server.shutdown(1, TimeUnit.SECONDS);
    }

    /**
     * Makes every token handed out so far invalid, as an expired session would.
     */
    public synchronized void expireTokens() {
        for (Set<String> endpointTokens : tokens.values()) {
            endpointTokens.clear();
        }
    }

    @Override
    public synchronized void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
        String method = request.getRequestLine().getMethod();
        String path = request.getRequestLine().getUri().replaceFirst("\\?.*", "").replaceFirst("^/", "");
        if (!authorization.equals(headerValue(request, "Authorization"))) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"monitoring\"");
            error(response, 401, "Authentication required");
            return;
        }
        String endpoint = null;
        for (String candidate : KEY_FIELDS.keySet()) {
            if (path.equals(candidate) || path.startsWith(candidate + "/")) {
                endpoint = candidate;
            }
        }
        if (endpoint == null) {
            error(response, 404, "Unknown path: " + path);
            return;
        }
        String token = headerValue(request, CSRF_TOKEN_HEADER_NAME);
        if ("HEAD".equals(method) && "Fetch".equals(token)) {
            token = UUID.randomUUID().toString();
            tokens.get(endpoint).add(token);
            response.setHeader(CSRF_TOKEN_HEADER_NAME, token);
            return;
        }
        if (!tokens.get(endpoint).contains(token)) {
            error(response, 403, "Missing or invalid " + CSRF_TOKEN_HEADER_NAME + " for " + endpoint);
            response.setReasonPhrase(CSRF_TOKEN_HEADER_NAME + ": Required");
            return;
        }

        String[] keys = KEY_FIELDS.get(endpoint);
        List<JsonObject> endpointEntries = entries.get(endpoint);
        List<String> segments = new ArrayList<String>();
        String[] parts = path.substring(endpoint.length()).split("/");
        for (int i = 1; i < parts.length; i++) {
            segments.add(MISSING_VALUE.equals(parts[i]) ? null : URLDecoder.decode(parts[i], "UTF-8"));
        }
        boolean write = "PUT".equals(method) || "POST".equals(method);
        int least = "DELETE".equals(method) ? keys.length : PATH_KEYS;
        int most = write ? PATH_KEYS : keys.length;
        if (!write && !"GET".equals(method) && !"DELETE".equals(method)) {
            error(response, 405, "Method not allowed: " + method);
        } else if (segments.size() < least || segments.size() > most) {
            error(response, 404, "Wrong number of path segments for " + method + " " + path);
        } else if (write) {
            String body = EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity(), StandardCharsets.UTF_8);
            JsonObject entry = gson.fromJson(body, JsonObject.class);
            for (int i = 0; i < PATH_KEYS; i++) {
                entry.addProperty(keys[i], segments.get(i));
            }
            List<String> key = keyValues(entry, keys);
            JsonObject existing = find(endpointEntries, keys, key);
            if ("PUT".equals(method) && existing != null) {
                error(response, 409, "Configuration already exists: " + key);
            } else if ("POST".equals(method) && existing == null) {
                error(response, 404, "No such configuration: " + key);
            } else {
                endpointEntries.remove(existing);
                endpointEntries.add(entry);
                response.setStatusCode(existing == null ? 201 : 200);
            }
        } else if ("GET".equals(method)) {
            JsonArray result = new JsonArray();
            for (JsonObject entry : endpointEntries) {
                if (matches(entry, keys, segments, true)) {
                    result.add(entry);
                }
            }
            response.setEntity(new StringEntity(gson.toJson(result), ContentType.APPLICATION_JSON));
        } else {
            JsonObject existing = find(endpointEntries, keys, segments);
            if (existing == null) {
                error(response, 404, "No such configuration: " + segments);
            } else {
                endpointEntries.remove(existing);
            }
        }
    }

    private static JsonObject find(List<JsonObject> endpointEntries, String[] keys, List<String> values) {
        for (JsonObject entry : endpointEntries) {
            if (matches(entry, keys, values, false)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Compares the first values.size() key fields; with nullMatchesAll a null value matches any
     * field, otherwise only a missing one.
     */
    private static boolean matches(JsonObject entry, String[] keys, List<String> values, boolean nullMatchesAll) {
        List<String> fields = keyValues(entry, keys);
        for (int i = 0; i < values.size(); i++) {
            if (!(nullMatchesAll && values.get(i) == null) && !Objects.equals(values.get(i), fields.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static List<String> keyValues(JsonObject entry, String[] keys) {
        List<String> values = new ArrayList<String>();
        for (String key : keys) {
            JsonElement field = entry.get(key);
            values.add(field == null || field.isJsonNull() ? null : field.getAsString());
        }
        return values;
    }

    private static String headerValue(HttpRequest request, String name) {
        Header header = request.getFirstHeader(name);
        return header == null ? null : header.getValue();
    }

    private static void error(HttpResponse response, int status, String message) {
        response.setStatusCode(status);
        response.setHeader("errorMessage", message);
        response.setEntity(new StringEntity(message, ContentType.TEXT_PLAIN));
    }

    /**
     * Arguments: port (8080), user (monitor) and password (secret). Runs until it is stopped.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        MonitoringServiceStub stub = new MonitoringServiceStub(args.length > 1 ? args[1] : "monitor", args.length > 2 ? args[2] : "secret");
        System.out.println("Monitoring service stand-in listening on http://localhost:" + stub.start(port) + "/");
        stub.server.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
    }
}
