/*
 * A small working replacement of the app's PHP farm server, for tests and local runs; the real
 * server is not part of the project. It answers the app's JSON endpoints and pages under
 * http://localhost:<port>/digifarm/api/ from the data in stubs/seed.json, which it loads afresh on
 * each start and then changes in memory only.
 *   Tests:  FarmServer server = FarmServer.start(8089); ...; server.stop();
 *   By hand (from the project root, as in the README):
 *     mvn -B test-compile exec:java -Dexec.mainClass=farmserver.FarmServer -Dexec.classpathScope=test
 */
package farmserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FarmServer {
    static final String API = "/digifarm/api/";
    /** Uploaded sampling documents are served at DOCS + id + "/" + file name. */
    static final String DOCS = "/digifarm/docs/";
    private static final Set<String> ENDPOINTS = Set.of("login.php", "retrieve_all_customers.php", "retrieve_customers.php",
            "retrieve_farms.php", "retrieve_houses.php", "retrieve_cycle_v2.php", "retrieve_cycle_by_id.php",
            "retrieve_form_list.php", "retrieve_broiler_visit_v2.php", "upload_form.php", "start_cycle.php", "stop_cycle.php",
            "change_verify_digit.php", "change_password.php", "retrieve_offline_data.php");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Store store;

    private FarmServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
    }

    /** Starts on 127.0.0.1:port with the seed data of stubs/seed.json (relative to the working directory). */
    public static FarmServer start(int port) throws IOException {
        Store store = Store.load(Path.of("stubs", "seed.json"));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        FarmServer server = new FarmServer(http, store);
        http.createContext("/", server::handle);
        http.setExecutor(server.pool);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("Farm server at http://localhost:" + port + API);
        new CountDownLatch(1).await();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean page = !path.startsWith(API) || path.startsWith(API + "view_");
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // One request at a time works on the state.
            synchronized (store) {
                reply = route(exchange, path, body);
            }
        } catch (Store.Fault fault) {
            reply = error(fault.status, fault.getMessage(), page);
        } catch (RuntimeException e) {
            reply = error(500, e.toString(), page);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange exchange, String path, byte[] body) {
        String method = exchange.getRequestMethod();
        String rawQuery = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        Map<String, String> query = query(rawQuery);
        if (path.startsWith(DOCS)) return document(path.substring(DOCS.length()));
        String name = path.startsWith(API) ? path.substring(API.length()) : "";
        switch (name) {
            case "view_chart.php" -> {
                return html(Pages.chart(store, param(query, "id")));
            }
            case "view_cycle_report.php" -> {
                return new Reply(200, "application/pdf", Pages.report(store, param(query, "cid")));
            }
            case "view_sampling_doc.php" -> {
                int userId = param(query, "uid");
                int cycleId = param(query, "cid");
                int broilerId = query.containsKey("bid") ? param(query, "bid") : 0;
                String message = method.equals("POST")
                        ? Pages.upload(store, userId, cycleId, broilerId, body, exchange.getRequestHeaders().getFirst("Content-Type"))
                        : null;
                String host = exchange.getRequestHeaders().getFirst("Host");
                String base = "http://" + (host == null ? "localhost:" + http.getAddress().getPort() : host);
                return html(Pages.sampling(store, userId, cycleId, broilerId, base, rawQuery, message));
            }
            default -> {
            }
        }
        if (!ENDPOINTS.contains(name)) throw new Store.Fault(404, "No such page or endpoint: " + path);
        if (!method.equals("POST")) throw new Store.Fault(405, "Endpoints take a POST with a JSON body.");
        JsonObject request;
        try {
            request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Store.Fault(400, "The body is not a JSON object.");
        }
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(answer(name, request)).getBytes(StandardCharsets.UTF_8));
    }

    /** The JSON answer of an endpoint; each but login.php first checks session + user_id. */
    private JsonObject answer(String name, JsonObject request) {
        JsonObject out = new JsonObject();
        if (name.equals("login.php")) {
            JsonObject profile = store.login(Store.text(request, "u"), Store.text(request, "p"));
            JsonObject login = new JsonObject();
            login.addProperty("status", profile == null ? "NO" : "YES");
            login.addProperty("message", profile == null ? "Wrong username or password." : "Welcome.");
            out.add("login", login);
            if (profile != null) out.add("profile", profile);
            return out;
        }
        JsonObject user = store.sessionUser(request);
        JsonObject session = new JsonObject();
        session.addProperty("status", user == null ? "NO" : "YES");
        out.add("session", session);
        if (user == null) return out;
        switch (name) {
            case "retrieve_all_customers.php" -> out.add("customers", store.customers(null));
            case "retrieve_customers.php" -> out.add("customers", store.customers(Store.text(request, "company")));
            case "retrieve_farms.php" -> out.add("farms", store.farms(Store.id(request, "customer_id")));
            case "retrieve_houses.php" -> out.add("houses", store.houses(Store.id(request, "farm_id")));
            case "retrieve_cycle_v2.php" -> {
                int houseId = Store.id(request, "house_id");
                JsonObject cycle = store.ongoingCycle(houseId);
                if (cycle == null) throw new Store.Fault(404, "House " + houseId + " has no ongoing cycle.");
                out.add("cycle", store.cycleJson(cycle));
            }
            case "retrieve_cycle_by_id.php" ->
                    out.add("cycle", store.cycleJson(Store.need(store.cycles, Store.id(request, "cycle_id"), "cycle")));
            case "retrieve_form_list.php" ->
                    out.add("form_list", store.formList(Store.id(request, "mill_id"), Store.text(request, "date")));
            case "retrieve_broiler_visit_v2.php" -> out.add("broiler", store.visitData(Store.id(request, "broiler_id")));
            case "upload_form.php" -> {
                JsonObject status = new JsonObject();
                status.addProperty("status", "YES");
                status.addProperty("form_id", store.upload(user, request));
                out.add("upload_status", status);
            }
            case "start_cycle.php" -> out.add("cycle", store.startCycle(request, user));
            case "stop_cycle.php" -> out.add("cycle", store.stopCycle(request));
            case "change_verify_digit.php" -> out.add("verify", store.changePin(user, Store.text(request, "digit")));
            case "change_password.php" -> out.add("password_change", store.changePassword(user, Store.text(request, "password")));
            case "retrieve_offline_data.php" -> {
                out.add("general", store.general());
                out.add("customers", store.customers(null));
                out.add("farms", store.farms(null));
                out.add("houses", store.houses(null));
            }
            default -> throw new Store.Fault(404, "No endpoint " + name);
        }
        return out;
    }

    private Reply document(String idAndName) {
        String[] parts = idAndName.split("/", 2);
        for (Store.Doc doc : store.docs) {
            if (parts.length == 2 && String.valueOf(doc.id).equals(parts[0]) && doc.name.equals(parts[1])) {
                return new Reply(200, doc.contentType, doc.data);
            }
        }
        throw new Store.Fault(404, "No such document.");
    }

    private static Reply html(String page) {
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message, boolean page) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return page ? new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8))
                : new Reply(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> out = new HashMap<>();
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static int param(Map<String, String> query, String key) {
        try {
            return Integer.parseInt(query.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            throw new Store.Fault(400, "Missing or bad " + key + ".");
        }
    }
}
