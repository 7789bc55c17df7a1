/*
 * Serves the app's recognition and rendering HTTP calls from JSON files on disk: handle trims the
 * path's slashes, decodes the query and, for marker calls, the posted form, then dispatches by
 * path segments to find, sync, marker, scenes, media or the calibration lookup. These build their
 * answers from markers(), which lists the marker files in file-name order, and from markerData and
 * sceneData, which copy only selected fields. Every answer except a media download goes through
 * reply, which wraps the data in a result object holding success, code and message, and sends it
 * as UTF-8 JSON with that same HTTP status. A media download sends the raw file bytes with no
 * wrapper. Any exception raised while handling becomes a 500 reply carrying the exception's text.
 * Nothing is cached between requests; the server and folder are the only state.
 */
package com.bradavan.stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the recognition web API (the cloud), which cannot be had here: a small HTTP server
 * on 127.0.0.1 that answers the calls of CloudRecognitionService and CloudRenderingService from
 * the JSON records of a folder, read again on every request:
 * markers/*.json (marker, its database and scenes), media/*.json (id, file) with the media files,
 * calibrations/&lt;model&gt;.json (base64 "data", returned as stored). The request signature header
 * is not checked.
 */
public class CloudServer implements HttpHandler {
    private static final String WS_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String SYNC_DATE_PATTERN = "dd/MM/yyyy HH:mm:ss";

    private final HttpServer _server;
    private final File _folder;

    private CloudServer(HttpServer server, File folder) {
        _server = server;
        _folder = folder;
    }

    /** Starts the server on 127.0.0.1 on a free port, serving the records in the given folder. */
    public static CloudServer start(File recordsFolder) throws IOException {
        return start(recordsFolder, 0);
    }

    private static CloudServer start(File recordsFolder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        CloudServer cloud = new CloudServer(server, recordsFolder);
        server.createContext("/", cloud);
        server.start();
        return cloud;
    }

    /** The web API URL, e.g. "http://127.0.0.1:41234" (no trailing slash). */
    public String getUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    /** Standalone: args[0] = records folder, args[1] = port (optional). Prints the URL. */
    public static void main(String[] args) throws Exception {
        CloudServer cloud = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(cloud.getUrl());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = parseForm(query == null ? "" : query, "UTF-8");
            if (path.length >= 3 && path[0].equals("ar") && path[1].equals("reco") && path[2].equals("markers")) {
                Map<String, String> form = parseForm(readBody(exchange), formCharset(exchange));
                if (path.length == 3 && params.containsKey("find"))
                    find(exchange, form, false);
                else if (path.length == 3 && params.containsKey("findsimilar"))
                    find(exchange, form, true);
                else if (path.length == 3 && params.containsKey("sync"))
                    sync(exchange, form);
                else if (path.length == 4)
                    marker(exchange, path[3], params.containsKey("deviceCompleteInfo"));
                else
                    fail(exchange, 404, "Unknown request " + exchange.getRequestURI());
            } else if (path.length == 3 && path[0].equals("ar") && path[1].equals("camera")) {
                JSONObject calibration = readJSON(new File(_folder, "calibrations/" + path[2] + ".json"));
                if (calibration == null)
                    fail(exchange, 404, "No calibration for device model " + path[2]);
                else
                    answer(exchange, calibration.getString("data"));
            } else if (path.length == 2 && path[0].equals("ar") && path[1].equals("scenes")) {
                scenes(exchange, params);
            } else if (path.length == 3 && path[0].equals("ar") && path[1].equals("media")) {
                media(exchange, path[2], "download".equals(params.get("gettype")));
            } else {
                fail(exchange, 404, "Unknown request " + exchange.getRequestURI());
            }
        } catch (Exception e) {
            fail(exchange, 500, String.valueOf(e));
        }
    }

    /**
     * Markers of the posted databases (dbCode, comma separated) whose stored descriptor is the
     * same string as the posted one: the first by id, or all their ids when similar.
     */
    private void find(HttpExchange exchange, Map<String, String> form, boolean similar) throws Exception {
        List<String> codes = Arrays.asList(String.valueOf(form.get("dbCode")).split(","));
        JSONObject found = null;
        JSONArray ids = new JSONArray();
        for (JSONObject m : markers()) {
            if (codes.contains(m.getJSONObject("database").getString("code"))
                    && m.getString("descriptor").equals(form.get("descriptor"))) {
                if (found == null)
                    found = m;
                ids.put(m.getString("id"));
            }
        }
        if (similar)
            answer(exchange, ids);
        else
            answer(exchange, found == null ? JSONObject.NULL : markerData(found, true));
    }

    private void marker(HttpExchange exchange, String id, boolean withDescriptor) throws Exception {
        for (JSONObject m : markers()) {
            if (m.getString("id").equals(id)) {
                answer(exchange, markerData(m, withDescriptor));
                return;
            }
        }
        fail(exchange, 404, "Marker " + id + " not found");
    }

    /**
     * toDelete: posted ids without a record; toUpdate: posted ids whose record's updateDate is
     * after the posted one, or whose posted date is "null"; toDownload: records the device lacks, by id, at most maxCapacity.
     */
    private void sync(HttpExchange exchange, Map<String, String> form) throws Exception {
        List<String> ids = splitList(form.get("ids"));
        List<String> dates = splitList(form.get("updateDates"));
        int maxCapacity = Integer.parseInt(form.get("maxCapacity"));
        SimpleDateFormat syncFormat = new SimpleDateFormat(SYNC_DATE_PATTERN);
        SimpleDateFormat wsFormat = new SimpleDateFormat(WS_DATE_PATTERN);
        Map<String, JSONObject> records = new HashMap<String, JSONObject>();
        JSONArray toDownload = new JSONArray();
        for (JSONObject m : markers()) {
            records.put(m.getString("id"), m);
            if (!ids.contains(m.getString("id")) && toDownload.length() < maxCapacity)
                toDownload.put(m.getString("id"));
        }
        JSONArray toDelete = new JSONArray();
        JSONArray toUpdate = new JSONArray();
        for (int i = 0; i < ids.size(); i++) {
            JSONObject m = records.get(ids.get(i));
            if (m == null)
                toDelete.put(ids.get(i));
            else if ("null".equals(dates.get(i)) || wsFormat.parse(m.getString("updateDate")).after(syncFormat.parse(dates.get(i))))
                toUpdate.put(ids.get(i));
        }
        JSONObject data = new JSONObject();
        data.put("toDelete", toDelete);
        data.put("toUpdate", toUpdate);
        data.put("toDownload", toDownload);
        answer(exchange, data);
    }

    /** Scenes of all markers, filtered by each parameter that is given. */
    private void scenes(HttpExchange exchange, Map<String, String> params) throws Exception {
        JSONArray scenes = new JSONArray();
        for (JSONObject m : markers()) {
            JSONArray markerScenes = sceneData(m);
            for (int i = 0; i < markerScenes.length(); i++) {
                JSONObject s = markerScenes.getJSONObject(i);
                if ((!params.containsKey("mfId") || params.get("mfId").equals(s.getString("markerId")))
                        && (!params.containsKey("pCode") || Integer.parseInt(params.get("pCode")) == s.getInt("patternCode"))
                        && (!params.containsKey("sceneId") || params.get("sceneId").equals(s.getString("sceneId"))))
                    scenes.put(s);
            }
        }
        answer(exchange, scenes);
    }

    /** The media record with its file's URL on this server and the MD5 (hex) of its bytes, or the bytes. */
    private void media(HttpExchange exchange, String id, boolean download) throws Exception {
        JSONObject record = readJSON(new File(_folder, "media/" + id + ".json"));
        if (record == null) {
            fail(exchange, 404, "Media element " + id + " not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(new File(_folder, "media/" + record.getString("file")).toPath());
        if (download) {
            send(exchange, 200, "application/octet-stream", bytes);
            return;
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null)
            host = "127.0.0.1:" + _server.getAddress().getPort();
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
            hash.append(String.format("%02x", b));
        JSONObject data = new JSONObject();
        data.put("id", id);
        data.put("fileUrl", "http://" + host + "/ar/media/" + id + "?gettype=download");
        data.put("fileHash", hash.toString());
        answer(exchange, data);
    }

    /** The fields getMarkerFromJSON and CloudRenderingService read; deviceInfo leaves the descriptor empty. */
    private JSONObject markerData(JSONObject m, boolean withDescriptor) throws Exception {
        JSONObject db = m.getJSONObject("database");
        JSONObject database = new JSONObject();
        database.put("id", db.getString("id"));
        database.put("code", db.getString("code"));
        database.put("customData", db.getString("customData"));
        database.put("cloud", db.getBoolean("cloud"));
        JSONObject data = new JSONObject();
        data.put("markerId", m.getString("id"));
        data.put("markerDescriptor", withDescriptor ? m.getString("descriptor") : "");
        data.put("markerCustomData", m.getString("customData"));
        data.put("markerUpdateDate", m.getString("updateDate"));
        data.put("cacheEnabled", m.getBoolean("cacheEnabled"));
        data.put("arLogoEnabled", m.optBoolean("arLogoEnabled"));
        data.put("publishedFrom", m.getString("publishedFrom"));
        data.put("publishedTo", m.getString("publishedTo"));
        data.put("markerDatabase", database);
        data.put("markerScenes", sceneData(m));
        return data;
    }

    private static JSONArray sceneData(JSONObject m) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray scenes = m.optJSONArray("scenes");
        for (int i = 0; scenes != null && i < scenes.length(); i++) {
            JSONObject s = scenes.getJSONObject(i);
            JSONObject scene = new JSONObject();
            scene.put("markerId", m.getString("id"));
            scene.put("patternCode", s.getInt("patternCode"));
            scene.put("sceneId", s.getString("sceneId"));
            scene.put("sceneJSON", s.get("sceneJSON").toString());
            scene.put("updateDate", s.getString("updateDate"));
            scene.put("cacheEnabled", s.getBoolean("cacheEnabled"));
            result.put(scene);
        }
        return result;
    }

    /** All marker records, by file name. */
    private List<JSONObject> markers() throws Exception {
        List<JSONObject> markers = new ArrayList<JSONObject>();
        File[] files = new File(_folder, "markers").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.getName().endsWith(".json"))
                    markers.add(readJSON(f));
            }
        }
        return markers;
    }

    private static JSONObject readJSON(File file) throws Exception {
        if (!file.isFile())
            return null;
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The library posts lists as "a, b, c" (Arrays.toString without brackets). */
    private static List<String> splitList(String value) {
        if (value == null || value.isEmpty())
            return new ArrayList<String>();
        return Arrays.asList(value.split(", "));
    }

    /** HttpClient's UrlEncodedFormEntity names no charset and encodes in ISO-8859-1. */
    private static String formCharset(HttpExchange exchange) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("charset="))
            return type.substring(type.indexOf("charset=") + 8).trim();
        return "ISO-8859-1";
    }

    private static Map<String, String> parseForm(String body, String charset) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
        }
        return form;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void answer(HttpExchange exchange, Object data) throws Exception {
        reply(exchange, true, 200, "OK", data);
    }

    private static void fail(HttpExchange exchange, int code, String message) throws IOException {
        try {
            reply(exchange, false, code, message, JSONObject.NULL);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, boolean success, int code, String message, Object data) throws Exception {
        JSONObject result = new JSONObject();
        result.put("success", success);
        result.put("code", code);
        result.put("message", message);
        JSONObject response = new JSONObject();
        response.put("result", result);
        response.put("data", data);
        send(exchange, code, "application/json; charset=utf-8", response.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
