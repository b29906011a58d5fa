// Stand-in for the inspection server behind com.pribezo.autoexpert.api.ApiUrl. It serves the app's API
// under /api on 127.0.0.1, answers from its own data (class path /server/data.json) kept in memory,
// stores uploaded files in a temp directory and serves them under /files/, and serves the slots'
// background pictures (class path /server/backgrounds/) under /backgrounds/.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InspectionServer {

    // Field names are the JSON keys of data.json.
    static class User {
        String id, name, email, password, device_id, created_at, updated_at, latitude, longitude;
    }

    static class Slot {
        int id;
        String type_id, file, background, clicked_at;
        int background_image_id;
        boolean is_signature;
    }

    static class Intimation {
        String id, user_id, vehical_no, insured_name, phone, pre_inspection_address, appointment_date_time,
                vehicle_type, make, model;
        boolean closed;
        List<Slot> slots;
    }

    static class Data {
        List<User> users;
        List<Intimation> intimations;
    }

    static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final Pattern FILE_NAME = Pattern.compile("[\\w-]+(\\.\\w+)?");

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer http;
    private final Data data;
    private final Path files;
    private int nextImageId = 1;

    private InspectionServer(HttpServer http) throws IOException {
        this.http = http;
        try (Reader reader = new InputStreamReader(
                InspectionServer.class.getResourceAsStream("/server/data.json"), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
        for (Intimation intimation : data.intimations)
            for (Slot slot : intimation.slots)
                nextImageId = Math.max(nextImageId, slot.id + 1);
        files = Files.createTempDirectory("inspection-files");
        http.createContext("/", this::handle);
    }

    public static InspectionServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        InspectionServer server = new InspectionServer(http);
        http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (!method.equals("GET") && !method.equals("POST"))
                throw new Refusal(405, "Method not allowed");
            String path = exchange.getRequestURI().getPath();
            String last = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/files/") && FILE_NAME.matcher(last).matches()
                    && Files.isRegularFile(files.resolve(last))) {
                sendFile(exchange, last, Files.newInputStream(files.resolve(last)));
                return;
            }
            if (path.startsWith("/backgrounds/") && FILE_NAME.matcher(last).matches()) {
                InputStream in = InspectionServer.class.getResourceAsStream("/server/backgrounds/" + last);
                if (in != null) {
                    sendFile(exchange, last, in);
                    return;
                }
            }
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> uploads = new HashMap<>();
            readParams(exchange, params, uploads);
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            JsonElement result;
            if (path.equals("/api/login"))
                result = login(params);
            else if (path.startsWith("/api/logout/")) {
                user(last);
                result = new JsonObject();
            } else if (path.equals("/api/intimations"))
                result = intimations(need(params, "user_id"));
            else if (path.startsWith("/api/intimation/image-list/")) {
                JsonArray slots = new JsonArray();
                for (Slot slot : intimation(last).slots)
                    slots.add(slotJson(host, slot));
                result = slots;
            } else if (path.startsWith("/api/intimation/delete-image/"))
                result = deleteImage(last);
            else if (path.equals("/api/intimation/upload"))
                result = upload(host, params, uploads.get("vehicle_image"));
            else if (path.startsWith("/api/intimation/update-status/")) {
                intimation(last).closed = true;
                result = new JsonObject();
            } else if (path.equals("/api/update-location")) {
                User user = user(need(params, "user_id"));
                user.latitude = need(params, "latitude");
                user.longitude = need(params, "longitude");
                result = new JsonObject();
            } else
                throw new Refusal(404, "Not found");
            JsonObject reply = new JsonObject();
            reply.addProperty("success", true);
            reply.add("data", result);
            reply.addProperty("message", "Success");
            send(exchange, 200, reply);
        } catch (Refusal refusal) {
            JsonObject reply = new JsonObject();
            reply.addProperty("success", false);
            reply.addProperty("message", refusal.getMessage());
            send(exchange, refusal.code, reply);
        } finally {
            exchange.close();
        }
    }

    private JsonElement login(Map<String, String> params) {
        String email = need(params, "email");
        String password = need(params, "password");
        for (User user : data.users) {
            if (user.email.equals(email) && user.password.equals(password)) {
                user.device_id = params.get("device_id");
                JsonObject json = new JsonObject();
                json.addProperty("id", user.id);
                json.addProperty("name", user.name);
                json.addProperty("email", user.email);
                json.addProperty("device_id", user.device_id);
                json.addProperty("created_at", user.created_at);
                json.addProperty("updated_at", user.updated_at);
                return json;
            }
        }
        throw new Refusal(401, "Invalid email or password");
    }

    private JsonElement intimations(String userId) {
        user(userId);
        JsonArray list = new JsonArray();
        for (Intimation intimation : data.intimations) {
            if (intimation.user_id.equals(userId) && !intimation.closed) {
                JsonObject json = gson.toJsonTree(intimation).getAsJsonObject();
                json.remove("user_id");
                json.remove("closed");
                json.remove("slots");
                list.add(json);
            }
        }
        return list;
    }

    private JsonObject slotJson(String host, Slot slot) {
        JsonObject json = new JsonObject();
        json.addProperty("id", slot.id);
        json.addProperty("type_id", slot.type_id);
        json.addProperty("image_url", slot.file == null ? "" : host + "/files/" + slot.file);
        json.addProperty("background_image_id", slot.background_image_id);
        if (slot.background == null)
            json.add("background_image_url", JsonNull.INSTANCE);
        else
            json.addProperty("background_image_url", host + "/backgrounds/" + slot.background + ".png");
        json.addProperty("is_signature", slot.is_signature);
        json.addProperty("clicked_at", slot.clicked_at == null ? "" : slot.clicked_at);
        return json;
    }

    private JsonElement deleteImage(String imageId) throws IOException {
        for (Intimation intimation : data.intimations) {
            for (Iterator<Slot> it = intimation.slots.iterator(); it.hasNext(); ) {
                Slot slot = it.next();
                if (slot.id == 0 || !String.valueOf(slot.id).equals(imageId))
                    continue;
                Files.deleteIfExists(files.resolve(slot.file));
                // Slots the server defines (with a background, or the signature) stay, emptied.
                if (slot.background != null || slot.is_signature) {
                    slot.id = 0;
                    slot.file = null;
                    slot.clicked_at = null;
                } else
                    it.remove();
                return new JsonObject();
            }
        }
        throw new Refusal(404, "Unknown image");
    }

    private JsonElement upload(String host, Map<String, String> params, byte[] content) throws IOException {
        if (content == null)
            throw new Refusal(400, "vehicle_image is required");
        Intimation intimation = intimation(need(params, "intimation_id"));
        String typeId = need(params, "type_id");
        boolean isSign = Boolean.parseBoolean(params.get("is_sign"));
        Slot slot = null;
        for (Slot s : intimation.slots)
            if (slot == null && (isSign ? s.is_signature : s.type_id.equals(typeId)))
                slot = s;
        if (slot == null) {
            slot = new Slot();
            slot.type_id = typeId;
            slot.is_signature = isSign;
            int at = intimation.slots.size();
            if (!isSign && at > 0 && intimation.slots.get(at - 1).is_signature)
                at--;
            intimation.slots.add(at, slot);
        }
        if (slot.file != null)
            Files.deleteIfExists(files.resolve(slot.file));
        slot.id = nextImageId++;
        // The stored name keeps the extension: the app tells a video by ".mp4" in the url.
        String original = params.get("vehicle_image");
        String ext = original.substring(Math.max(0, original.lastIndexOf('.')));
        slot.file = slot.id + (ext.matches("\\.\\w+") ? ext : "");
        slot.clicked_at = params.get("clicked_at");
        Files.write(files.resolve(slot.file), content);
        JsonObject json = new JsonObject();
        json.addProperty("id", slot.id);
        json.addProperty("url", host + "/files/" + slot.file);
        return json;
    }

    private User user(String id) {
        for (User user : data.users)
            if (user.id.equals(id))
                return user;
        throw new Refusal(404, "Unknown user");
    }

    private Intimation intimation(String id) {
        for (Intimation intimation : data.intimations)
            if (intimation.id.equals(id))
                return intimation;
        throw new Refusal(404, "Unknown intimation");
    }

    private static String need(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty())
            throw new Refusal(400, name + " is required");
        return value;
    }

    private static void readParams(HttpExchange exchange, Map<String, String> params, Map<String, byte[]> uploads)
            throws IOException {
        parseQuery(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null)
            return;
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (type.startsWith("application/x-www-form-urlencoded"))
            parseQuery(new String(body, StandardCharsets.UTF_8), params);
        else if (type.startsWith("multipart/form-data")) {
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (!boundary.find())
                throw new Refusal(400, "No multipart boundary");
            parseMultipart(body, boundary.group(1), params, uploads);
        }
    }

    private static void parseQuery(String query, Map<String, String> params) {
        if (query == null || query.isEmpty())
            return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // A part's file name goes to params, its content to uploads; other parts' content goes to params.
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
                                       Map<String, byte[]> uploads) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // With a leading CRLF the first delimiter looks like the others.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 1 < data.length) {
            int start = at + delimiter.length;
            if (data[start] == '-' && data[start + 1] == '-')
                return;
            int contentStart = indexOf(data, headEnd, start);
            int next = contentStart < 0 ? -1 : indexOf(data, delimiter, contentStart + headEnd.length);
            if (next < 0)
                break;
            String head = new String(data, start, contentStart - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, contentStart + headEnd.length, next);
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            if (name != null && fileName != null) {
                params.put(name, fileName);
                uploads.put(name, content);
            } else if (name != null)
                params.put(name, new String(content, StandardCharsets.UTF_8));
            at = next;
        }
        throw new Refusal(400, "Malformed multipart body");
    }

    private static String attribute(String head, String name) {
        Matcher m = Pattern.compile(";\\s*" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (data[i + j] != part[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private void send(HttpExchange exchange, int code, JsonObject reply) throws IOException {
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendFile(HttpExchange exchange, String name, InputStream in) throws IOException {
        String type = URLConnection.guessContentTypeFromName(name);
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        byte[] bytes;
        try (InputStream input = in) {
            bytes = input.readAllBytes();
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
