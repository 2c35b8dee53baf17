/*
 * Stand-in for the service-book server, which can't be had here. It is not part of the app: it is
 * compiled onto the test class path only; the tests run it in-process on 127.0.0.1, and its main
 * serves a data file by hand. It keeps a small data file's users, services and storage spots in memory and answers
 * the signed JSON API and the photo upload the way the app's callers expect.
 */
package servicebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServiceBookServer {
    private static final String API_PATH = "/api";
    private static final String UPLOAD_PATH = "/upload";
    private static final List<String> FINAL_STATUSES = Arrays.asList("ready", "close", "cancel");

    private final HttpServer server;
    private final JSONObject data;
    /** Attachment bytes by the path that a_url and a_thumbnailurl name. */
    private final Map<String, byte[]> files = new HashMap<>();

    /** Loads the data file and starts serving on 127.0.0.1:port; port 0 takes a free one. */
    public ServiceBookServer(File dataFile, int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONArray services = data.getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            JSONArray attachments = services.getJSONObject(i).optJSONArray("attachments");
            for (int j = 0; attachments != null && j < attachments.length(); j++) {
                String path = attachments.getJSONObject(j).getString("a_url");
                files.put(path, Files.readAllBytes(new File(dataFile.getParentFile(), path).toPath()));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves a data file by hand: ServiceBookServer DATA_FILE PORT. */
    public static void main(String[] args) throws Exception {
        ServiceBookServer server = new ServiceBookServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("api_url " + server.apiUrl() + "\nupload_url " + server.uploadUrl());
    }

    public String apiUrl() {
        return base() + API_PATH;
    }

    public String uploadUrl() {
        return base() + UPLOAD_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** The server's record of a service, as it stands now. */
    public synchronized JSONObject service(int serviceId) throws Exception {
        return find(data.getJSONArray("services"), "service_id", String.valueOf(serviceId));
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestMethod().equals("POST") && path.equals(API_PATH)) {
                JSONObject answer = api(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (exchange.getRequestMethod().equals("POST") && path.equals(UPLOAD_PATH)) {
                int code = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                send(exchange, code, (code == 200 ? "ok" : "error").getBytes(StandardCharsets.UTF_8), "text/plain");
            } else if (exchange.getRequestMethod().equals("GET") && files.containsKey(path.substring(1))) {
                send(exchange, 200, files.get(path.substring(1)), "application/octet-stream");
            } else {
                send(exchange, 404, new byte[0], "text/plain");
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private JSONObject api(JSONObject request) throws Exception {
        List<String> values = new ArrayList<>();
        for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("signature")) values.add(request.get(key).toString());
        }
        String error = checkSignature(request.optString("user"), values, request.optString("signature"));
        if (error != null) return error(error);

        switch (request.optString("instruction")) {
            case "get-service-list":
                return getServiceList();
            case "mark-ready":
                return markReady(request);
            case "get-storage-spot":
            case "set-storage-spot":
                return storageSpot(request);
            default:
                return error("unknown-instruction");
        }
    }

    /** The signature is the SHA-1 of the values in the order sent, with the user's key last. */
    private String checkSignature(String user, List<String> values, String signature) throws Exception {
        JSONObject account = find(data.getJSONArray("users"), "user", user);
        if (account == null) return "unknown-user";
        List<String> signed = new ArrayList<>(values);
        signed.add(account.getString("api_key"));
        String expected = hex(MessageDigest.getInstance("SHA-1").digest(String.join(":", signed).getBytes(StandardCharsets.ISO_8859_1)));
        return expected.equals(signature) ? null : "wrong-signature";
    }

    private JSONObject getServiceList() throws Exception {
        JSONArray list = new JSONArray();
        JSONArray services = data.getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            JSONObject contact = service.getJSONArray("cp").optJSONObject(0);
            list.put(new JSONObject()
                    .put("service_id", service.getInt("service_id"))
                    .put("brand_name", service.getString("brand_name"))
                    .put("model_name", service.getString("model_name"))
                    .put("service_description", service.getString("service_description"))
                    .put("service_status", service.getString("service_status"))
                    .put("client_name", service.getString("client_name"))
                    .put("cp_name", contact == null ? "" : contact.getString("cp_name"))
                    .put("cp_tel1", contact == null ? "" : contact.getString("cp_tel1"))
                    .put("attachmentcount", service.getJSONArray("attachments").length())
                    .put("la_age", service.optString("service_lastactivity"))
                    .put("sd_age", service.optString("service_date")));
        }
        return ok().put("data", list);
    }

    private JSONObject markReady(JSONObject request) throws Exception {
        if (!request.has("service_id")) return error("no-service-id-in-data");
        JSONObject service = find(data.getJSONArray("services"), "service_id", request.getString("service_id"));
        if (service == null) return error("service-not-found");
        if (!request.has("identity_hash")) {
            return error("no-identity-hash-verify-service")
                    .put("service", describe(service))
                    .put("identity-hash", data.getString("identity_hash"));
        }
        if (!request.getString("identity_hash").equals(data.getString("identity_hash"))) return error("identity-mismatch");
        if (FINAL_STATUSES.contains(service.getString("service_status"))) {
            return error("service-step-not-allowed").put("current-status", service.getString("service_status"));
        }
        service.put("service_status", "ready");
        service.put("service_lastactivity", System.currentTimeMillis() / 1000);
        service.put("notified", request.optString("notify").equals("1"));
        return ok();
    }

    /** get-storage-spot describes a spot; set-storage-spot also records a service there. */
    private JSONObject storageSpot(JSONObject request) throws Exception {
        if (!request.optString("identity_hash").equals(data.getString("identity_hash"))) return error("identity-mismatch");
        JSONObject spot = find(data.getJSONArray("storage_spots"), "sts_id", request.optString("sts_id"));
        if (spot == null) return error("storage-spot-not-found");
        if (request.getString("instruction").equals("get-storage-spot")) return ok().put("data", spot);

        JSONObject service = find(data.getJSONArray("services"), "service_id", request.optString("service_id"));
        if (service == null) return error("service-not-found");
        service.put("sts_id", spot.getInt("sts_id"));
        return ok();
    }

    /** The service as the verify dialog shows it: readable dates, contacts and attachments. */
    private JSONObject describe(JSONObject service) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        JSONObject described = new JSONObject(service.toString());
        for (String date : new String[]{"service_date", "service_lastactivity"}) {
            if (service.has(date)) described.put(date, format.format(new Date(service.getLong(date) * 1000)));
        }
        return described;
    }

    /** Takes the app's multipart photo upload and adds the file to the service's attachments. */
    private int upload(String contentType, byte[] body) throws Exception {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        Map<String, String> params = new LinkedHashMap<>();
        byte[] file = null;
        String fileName = null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf(boundary); ; ) {
            int partStart = start + boundary.length() + 2;
            int next = text.indexOf(boundary, partStart);
            if (next < 0) break;
            int headersEnd = text.indexOf("\r\n\r\n", partStart);
            String headers = text.substring(partStart, headersEnd);
            String content = text.substring(headersEnd + 4, next - 2);
            String name = attribute(headers, "name");
            if (attribute(headers, "filename") != null) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
                fileName = attribute(headers, "filename");
            } else {
                params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            start = next;
        }
        String signature = params.remove("signature");
        if (checkSignature(params.get("user"), new ArrayList<>(params.values()), signature) != null) return 403;
        if (file == null || !hex(MessageDigest.getInstance("MD5").digest(file)).equals(params.get("fileHash"))) return 400;
        JSONObject service = find(data.getJSONArray("services"), "service_id", params.get("serviceId"));
        if (service == null) return 404;

        JSONArray attachments = service.getJSONArray("attachments");
        String path = "attachments/" + params.get("serviceId") + "/" + (attachments.length() + 1) + "_" + fileName;
        files.put(path, file);
        attachments.put(new JSONObject().put("a_url", path).put("a_thumbnailurl", path));
        service.put("service_lastactivity", System.currentTimeMillis() / 1000);
        return 200;
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) at = headers.indexOf(";" + name + "=\"");
        if (at < 0) return null;
        int start = at + name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item.optString(key).equals(value)) return item;
        }
        return null;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("status", "error").put("message", message);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
