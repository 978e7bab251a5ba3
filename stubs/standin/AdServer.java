/*
 * Stand-in for the SDK's ad server. It is not the real server, only a plain HTTP server on this
 * machine's loopback address that lets the SDK's code run. It speaks the protocol of the SDK's
 * network calls (handshake, mediation, getAd, impression, click, reportClientAd, videoCompleted,
 * tracking URLs, remote log events, served files and layout templates) and of its insights
 * (configuration with an RSA public key made at start, and the encrypted signals upload, which it
 * decrypts), answering from inventory folders (each name from the first folder that has it):
 *   adunits/<adUnitId>.json  {"status", "settings", "adPlaceSettings", "mediation", "getAd"}
 *   files/...                served at GET /files/...
 *   insights.json            optional insights configuration (without the key and upload URL)
 * "${base}" in every inventory text is replaced by the server's base URL. An ad unit without a
 * file gets a session from the handshake and answers EMPTY to every other call. Every request is
 * printed and kept for tests.
 * It is written on java.net.ServerSocket because com.sun.net.httpserver rewrites header names
 * ("Etag", "Cache-control"), while the SDK looks up "ETag" and "Cache-Control" as spelled.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

public class AdServer {

    /** One request as received; for the signals upload the body is the decrypted lines. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static final class Answer {
        final int code;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Answer(int code, String contentType, byte[] body) {
            this.code = code;
            this.body = body;
            if (contentType != null) {
                headers.put("Content-Type", contentType);
            }
        }
    }

    /** Handshake lifetime in minutes. */
    private static final int TTL_MINUTES = 60;
    private static final String CONFIG_PATH = "/insights/config";
    private static final String SIGNALS_PATH = "/insights/signals";
    private static final List<String> CALLS = Arrays.asList("handshake", "mediation", "getAd",
            "impression", "click", "reportClientAd", "videoCompleted");

    private final List<Path> dirs = new ArrayList<>();
    private final KeyPair keys;
    private final String publicKey;
    private final List<Request> requests = new ArrayList<>();
    private ServerSocket socket;
    private ExecutorService pool;

    public AdServer(Path... inventoryDirs) {
        for (Path inventoryDir : inventoryDirs) {
            dirs.add(inventoryDir.toAbsolutePath().normalize());
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // X.509 SubjectPublicKeyInfo, Base64 on one line, as RsaEncryptor reads it.
        publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    public AdServer start() {
        return start(0);
    }

    public AdServer start(int port) {
        try {
            socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin.AdServer");
            thread.setDaemon(true);
            return thread;
        });
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    pool.execute(() -> serve(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return this;
    }

    public String baseUrl() {
        return "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public List<Request> requests(String pathPrefix) {
        List<Request> result = new ArrayList<>();
        for (Request request : requests()) {
            if (request.path.startsWith(pathPrefix)) {
                result.add(request);
            }
        }
        return result;
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        AdServer server = new AdServer(Paths.get(args[0]))
                .start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("listening on " + server.baseUrl());
        Thread.currentThread().join();
    }

    /** One request per connection, answered with "Connection: close". */
    private void serve(Socket client) {
        try (Socket connection = client) {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            String[] line = readLine(in).split(" ");
            if (line.length < 2) {
                return;
            }
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
            Answer answer;
            try {
                answer = answer(line[0], line[1], headers, new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                answer = new Answer(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            write(connection.getOutputStream(), answer);
        } catch (IOException e) {
            System.out.println("[server] connection failed: " + e);
        }
    }

    private Answer answer(String method, String target, Map<String, String> headers, String body)
            throws IOException, JSONException {
        int mark = target.indexOf('?');
        String path = mark < 0 ? target : target.substring(0, mark);
        String query = mark < 0 ? "" : target.substring(mark + 1);
        String recorded = body;
        Answer answer;
        if (path.startsWith("/files/")) {
            answer = file(path.substring("/files/".length()), headers.get("If-None-Match"));
        } else if (path.startsWith("/track/") || path.equals("/log")) {
            answer = new Answer(200, null, new byte[0]);
        } else if (path.equals(CONFIG_PATH) && method.equals("POST")) {
            answer = json(insightsConfig());
        } else if (path.equals(SIGNALS_PATH) && method.equals("PUT")) {
            try {
                recorded = decrypt(body);
                answer = new Answer(200, null, new byte[0]);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                // Not made with this server's key (e.g. a key of an earlier run): 422 drops it.
                recorded = "undecryptable (" + e + ")";
                answer = new Answer(422, null, new byte[0]);
            }
        } else if (path.startsWith("/v4/") && method.equals("POST")) {
            JSONObject result = adCall(path.substring("/v4/".length()), query, body);
            answer = result == null ? new Answer(404, null, new byte[0]) : json(result);
        } else {
            answer = new Answer(404, null, new byte[0]);
        }
        Request request = new Request(method, target, recorded);
        synchronized (requests) {
            requests.add(request);
        }
        System.out.println("[server] " + request);
        return answer;
    }

    /** The ad-server calls; null for an unknown call name. */
    private JSONObject adCall(String name, String query, String body)
            throws IOException, JSONException {
        if (!CALLS.contains(name)) {
            return null;
        }
        JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        JSONObject adPlace = request.optJSONObject("adPlace");
        String adUnitId = name.equals("handshake") ? param(query, "adPlaceId")
                : adPlace == null ? "" : adPlace.optString("id");
        JSONObject unit = adUnit(adUnitId);
        // A new session key for a handshake; the request's key is kept for the other calls.
        JSONObject session = request.optJSONObject("handshake");
        String key = session == null ? "" : session.optString("key");
        JSONObject result = new JSONObject().put("handshake", new JSONObject()
                .put("key", key.isEmpty() ? UUID.randomUUID().toString() : key)
                .put("ttl", TTL_MINUTES));
        if (unit == null && !name.equals("handshake")) {
            return result.put("status", "EMPTY");
        }
        switch (name) {
            case "handshake":
                JSONObject settings = unit == null ? null : unit.optJSONObject("settings");
                return result.put("status", "OK")
                        .put("endpoint", baseUrl() + "/v4/")
                        .put("settings", settings == null ? new JSONObject() : settings);
            case "mediation":
                String status = unit.optString("status", "OK").toUpperCase();
                JSONArray mediation = unit.optJSONArray("mediation");
                if (status.equals("ERROR")) {
                    return result.put("status", "ERROR")
                            .put("message", "ad unit " + adUnitId + " answers ERROR");
                }
                if (!status.equals("OK") || mediation == null || mediation.length() == 0) {
                    return result.put("status", "EMPTY");
                }
                return result.put("status", "OK")
                        .put("mediationToken", UUID.randomUUID().toString())
                        .put("mediation", mediation)
                        .putOpt("adPlaceSettings", unit.optJSONObject("adPlaceSettings"));
            case "getAd":
                JSONObject ads = unit.optJSONObject("getAd");
                JSONObject ad = ads == null ? null : ads.optJSONObject(request.optString("requestData"));
                return ad == null ? result.put("status", "EMPTY") : result.put("status", "OK").put("ad", ad);
            default:
                // impression, click, reportClientAd, videoCompleted
                return result.put("status", "OK");
        }
    }

    private JSONObject insightsConfig() throws IOException, JSONException {
        Path file = find("", "insights.json");
        JSONObject config = file != null ? new JSONObject(text(file))
                : new JSONObject().put("collectionState", "DISABLED");
        if (!config.has("signals")) {
            config.put("signals", new JSONArray());
        }
        return config.put("encryptionKey", publicKey).put("endpointUrl", baseUrl() + SIGNALS_PATH);
    }

    /**
     * Each line is Base64 of RSA/ECB/PKCS1Padding blocks of the key's size; the blocks' plain text,
     * joined, is one JSON array of signals.
     */
    private String decrypt(String body) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        int block = ((RSAKey) keys.getPrivate()).getModulus().bitLength() / 8;
        StringBuilder lines = new StringBuilder();
        for (String line : body.split("\r?\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            byte[] data = Base64.getDecoder().decode(line.trim());
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            for (int i = 0; i < data.length; i += block) {
                plain.writeBytes(cipher.doFinal(data, i, Math.min(block, data.length - i)));
            }
            lines.append(lines.length() == 0 ? "" : "\n").append(plain.toString(StandardCharsets.UTF_8));
        }
        return lines.toString();
    }

    private Answer file(String name, String ifNoneMatch) throws IOException {
        Path file = find("files", name);
        if (file == null) {
            return new Answer(404, null, new byte[0]);
        }
        String type = contentType(name);
        // Text types carry a charset; ${base} is replaced in them.
        byte[] bytes = type.contains("charset")
                ? text(file).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file);
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(bytes)) + "\"";
        Answer answer = etag.equals(ifNoneMatch) ? new Answer(304, null, new byte[0]) : new Answer(200, type, bytes);
        answer.headers.put("ETag", etag);
        answer.headers.put("Cache-Control", "max-age=3600");
        return answer;
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "html":
            case "htm":
                return "text/html; charset=utf-8";
            case "xml":
            case "vast":
                return "application/xml; charset=utf-8";
            case "json":
                return "application/json; charset=utf-8";
            case "js":
                return "text/javascript; charset=utf-8";
            case "css":
                return "text/css; charset=utf-8";
            case "txt":
                return "text/plain; charset=utf-8";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "mp4":
                return "video/mp4";
            case "webm":
                return "video/webm";
            default:
                return "application/octet-stream";
        }
    }

    /** The ad unit's file with "${base}" replaced, or null when the inventory has none. */
    private JSONObject adUnit(String adUnitId) throws IOException, JSONException {
        Path file = adUnitId.isEmpty() ? null : find("adunits", adUnitId + ".json");
        return file == null ? null : new JSONObject(text(file));
    }

    /** The file of that name in the folder of the first inventory that has one, or null. */
    private Path find(String folder, String name) {
        for (Path dir : dirs) {
            Path file = dir.resolve(folder).resolve(name).normalize();
            if (file.startsWith(dir.resolve(folder)) && Files.isRegularFile(file)) {
                return file;
            }
        }
        return null;
    }

    private String text(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("${base}", baseUrl());
    }

    private static Answer json(JSONObject value) {
        return new Answer(200, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String param(String query, String name) throws IOException {
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            }
        }
        return "";
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream out, Answer answer) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(answer.code).append(' ')
                .append(answer.code == 200 ? "OK" : answer.code == 304 ? "Not Modified"
                        : answer.code == 404 ? "Not Found" : answer.code == 422 ? "Unprocessable Entity"
                        : "Error").append("\r\n");
        for (Map.Entry<String, String> header : answer.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("Content-Length: ").append(answer.body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(answer.body);
        out.flush();
    }
}
