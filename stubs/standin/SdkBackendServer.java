/*
 * Stand-in for the SDK's own backend server, which can't be reached here: a small HTTP server on
 * 127.0.0.1 (JDK's com.sun.net.httpserver) with a port it picks. It keeps every request it is
 * sent and answers from what it holds. A run or test starts it and points the two base URL
 * settings (velverix.util.settings.SdkConfig.baseUrl, app.fenranex.model.SdkSettings.baseUrl)
 * at it with useFor().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkBackendServer {

    /** One request as it was received. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, Map<String, String> params, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
            this.body = body;
        }

        /** The request's values: the JSON body of a POST, else the query parameters. */
        public JSONObject values() {
            try {
                if (body != null && body.trim().startsWith("{")) {
                    return new JSONObject(body);
                }
            } catch (Exception ignored) {
            }
            return new JSONObject(params);
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Request> requests = new ArrayList<>();
    /** device id to the user id this server gave it */
    private final Map<String, String> users = new HashMap<>();
    private boolean down;
    private int usersGiven;
    /** device id to the analytics events it sent, in the order received */
    private final Map<String, List<JSONObject>> events = new HashMap<>();
    /** path to the bytes a test gave it (campaign images and GIFs, the feedback form page), served as they are */
    private final Map<String, byte[]> files = new HashMap<>();
    /** What the combined GET answers: campaigns, at-risk and funnel campaigns, inbox messages, settings. */
    private JSONArray campaigns = new JSONArray(), atRiskCampaigns = new JSONArray(),
            funnelCampaigns = new JSONArray(), inbox = new JSONArray();
    private JSONObject settings = new JSONObject();
    /** device id to the values of its last combined PUT */
    private final Map<String, JSONObject> synced = new HashMap<>();

    public SdkBackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // requests are answered in parallel, as a real server does (by default one thread does all)
        server.setExecutor(executor);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the SDK's base URL settings at this server. */
    public SdkBackendServer useFor() {
        velverix.util.settings.SdkConfig.baseUrl = baseUrl();
        app.fenranex.model.SdkSettings.baseUrl = baseUrl();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    /** While down, every request is kept and answered with 503. */
    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    public synchronized String userIdOf(String deviceId) {
        return users.get(deviceId);
    }

    public synchronized List<JSONObject> eventsOf(String deviceId) {
        return new ArrayList<>(events.getOrDefault(deviceId, new ArrayList<>()));
    }

    public synchronized void putFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> headers = new HashMap<>();
        for (String name : exchange.getRequestHeaders().keySet()) {
            headers.put(name, exchange.getRequestHeaders().getFirst(name));
        }
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        Request request = new Request(exchange.getRequestMethod(), path,
                parseQuery(exchange.getRequestURI().getRawQuery()), headers, body);
        int status;
        String answer;
        byte[] file;
        synchronized (this) {
            requests.add(request);
            file = down ? null : files.get(path);
            if (down) {
                status = 503;
                answer = "{\"result\":\"Unavailable\"}";
            } else if (file == null && !path.startsWith("/i/V1/") && !path.equals("/feedbackform")) {
                // neither one of the SDK's calls nor a file it was given
                status = 404;
                answer = "{\"result\":\"Not Found\"}";
            } else {
                status = 200;
                answer = answer(request);
            }
        }
        byte[] bytes = file != null ? file : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public synchronized void giveCampaigns(JSONArray given) { campaigns = given; }
    public synchronized void giveAtRiskCampaigns(JSONArray given) { atRiskCampaigns = given; }
    public synchronized void giveFunnelCampaigns(JSONArray given) { funnelCampaigns = given; }
    public synchronized void giveInbox(JSONArray given) { inbox = given; }
    public synchronized void giveSettings(JSONObject given) { settings = given; }
    public synchronized JSONObject syncedOf(String deviceId) { return synced.get(deviceId); }

    private String answer(Request request) {
        JSONObject values = request.values();
        JSONObject response = new JSONObject();
        try {
            if (request.path.equals("/i/V1/combinePut")) {
                synced.put(values.optString("device_id"), values);
            } else if (request.path.equals("/i/V1/combineGet")) {
                // a rule id asks for that campaign; else all when forced, or those newer than last_pull_time
                JSONArray sent = new JSONArray();
                String ruleId = values.optString("rule_id");
                for (int i = 0; i < campaigns.length(); i++) {
                    JSONObject campaign = campaigns.getJSONObject(i);
                    if (ruleId.isEmpty() ? values.optString("forced").equals("true")
                            || campaign.optLong("st") > values.optLong("last_pull_time") : ruleId.equals(campaign.optString("_id"))) {
                        sent.put(campaign);
                    }
                }
                return response.put("result", "Success").put("campaigns", sent).put("atrisk", atRiskCampaigns)
                        .put("funnel", funnelCampaigns).put("inbox", inbox).put("settings", settings).toString();
            }
            if (request.path.equals("/i/V1/events")) {
                // "events" is a JSON array (in a query GET, its text); kept per device
                Object sent = values.opt("events");
                JSONArray list = sent instanceof JSONArray ? (JSONArray) sent : new JSONArray(String.valueOf(sent));
                for (int i = 0; i < list.length(); i++) {
                    events.computeIfAbsent(values.optString("device_id"), k -> new ArrayList<>()).add(list.getJSONObject(i));
                }
                return response.put("result", "Success").toString();
            }
            if (request.path.equals("/i/V1/initialize")) {
                String deviceId = values.optString("device_id");
                if (deviceId.isEmpty() || values.optString("app_key").isEmpty()
                        || values.optString("app_id").isEmpty() || values.optString("api_key").isEmpty()) {
                    return response.put("result", "Failure").toString();
                }
                String userId = users.remove(values.optString("old_device_id"));
                if (userId == null) {
                    userId = users.get(deviceId);
                }
                if (userId == null) {
                    userId = "user-" + (++usersGiven);
                }
                users.put(deviceId, userId);
                return response.put("result", "Success").put("user_id", userId).toString();
            }
            return response.put("result", "Success").toString();
        } catch (Exception e) {
            return "{\"result\":\"Failure\"}";
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
                params.put(key, value);
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
