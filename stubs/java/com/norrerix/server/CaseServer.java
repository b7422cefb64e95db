// Stand-in for the app's case server: serves the files of a data folder and keeps comments, user data, profiles, surveys and stats in memory.
package com.norrerix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers under api5/ (this version), data/ and discussion/ (older version) and stats/api.php.
 * Indexes and case files are read from the data folder on every request, so a test may alter them
 * while the server runs.
 */
public class CaseServer implements HttpHandler {

    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";

    private final HttpServer server;
    private final File dataDir;
    private final List<Map<String, Object>> comments = new ArrayList<>();
    private final Map<String, Set<String>> favorites = new HashMap<>();
    private final Map<String, Map<String, Long>> scores = new HashMap<>();
    private final Map<String, Map<String, String>> profiles = new LinkedHashMap<>();
    private final List<Object> surveys = new ArrayList<>();
    private final List<Object> statsEvents = new ArrayList<>();
    private long commentCount;

    private CaseServer(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    /**
     * Binds 127.0.0.1 on the given port (0 picks a free one) and loads the seed comments of
     * api5/comments.json when that file exists.
     */
    @SuppressWarnings("unchecked")
    public static CaseServer start(int port, File dataDir) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        CaseServer caseServer = new CaseServer(httpServer, dataDir);
        if (new File(dataDir, "api5/comments.json").isFile()) {
            for (Object comment : (List<Object>) caseServer.readJson("api5/comments.json"))
                caseServer.comments.add((Map<String, Object>) comment);
        }
        httpServer.createContext("/", caseServer);
        httpServer.start();
        return caseServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Map<String, Map<String, String>> getProfiles() {
        return new LinkedHashMap<>(profiles);
    }

    public synchronized List<Object> getSurveys() {
        return new ArrayList<>(surveys);
    }

    public synchronized List<Object> getStatsEvents() {
        return new ArrayList<>(statsEvents);
    }

    /** Usage: CaseServer [port [data dir]]; the data dir defaults to stubs/server. */
    public static void main(String[] args) throws IOException {
        CaseServer caseServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                new File(args.length > 1 ? args[1] : "stubs/server"));
        System.out.println(caseServer.getUrl());
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath().substring(1);
            String raw = exchange.getRequestURI().getRawQuery();
            if (exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                raw = raw == null ? body : raw + "&" + body;
            }
            Map<String, String> params = parseForm(raw);
            switch (path) {
                case "api5/cases.php":
                    sendJson(exchange, cases(params));
                    break;
                case "api5/get_case_comments.php":
                    sendJson(exchange, commentsOf(params.get("case_id"), params.get("lang")));
                    break;
                case "api5/add_case_comment.php":
                    sendJson(exchange, addComment(params));
                    break;
                case "api5/delete_case_comment.php":
                    sendJson(exchange, deleteComment(params));
                    break;
                case "api5/sync.php":
                    sendJson(exchange, sync(params));
                    break;
                case "api5/sync_profile.php":
                    sendJson(exchange, syncProfile(params));
                    break;
                case "data/cases.php":
                    sendJson(exchange, olderCases(params));
                    break;
                case "data/survey.php":
                    surveys.add(Json.parse(decodeBase64(params.get("data"))));
                    send(exchange, 200, TEXT, "ok".getBytes(StandardCharsets.UTF_8));
                    break;
                case "stats/api.php":
                    send(exchange, 200, TEXT, stats(params).getBytes(StandardCharsets.UTF_8));
                    break;
                case "discussion":
                case "discussion/":
                    String page = discussion(params.get("id"));
                    if (page == null)
                        send(exchange, 404, TEXT, "not found".getBytes(StandardCharsets.UTF_8));
                    else
                        send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                    break;
                default:
                    sendFile(exchange, path);
            }
        } catch (IllegalArgumentException | ClassCastException e) {
            send(exchange, 400, TEXT, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, TEXT, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Entries of api5/cases.json modified after last_api_call (seconds), leaving out the disabled
     * ones, plus every disabled "<id>_<lang>".
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> cases(Map<String, String> params) throws IOException {
        long since = Long.parseLong(params.getOrDefault("last_api_call", "0"));
        Map<String, Object> index = (Map<String, Object>) readJson("api5/cases.json");
        List<Object> disabled = (List<Object>) index.get("disabled");
        List<Object> modified = new ArrayList<>();
        for (Object entry : (List<Object>) index.get("cases")) {
            Map<String, Object> aCase = (Map<String, Object>) entry;
            if (((Number) aCase.get("last_modified_time")).longValue() > since
                    && !disabled.contains(aCase.get("id") + "_" + aCase.get("lang")))
                modified.add(aCase);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("modified", modified);
        answer.put("disabled", disabled);
        return answer;
    }

    private List<Object> commentsOf(String caseID, String language) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> comment : comments) {
            if (comment.get("case_id").equals(caseID) && comment.get("lang").equals(language))
                result.add(comment);
        }
        return result;
    }

    private Map<String, Object> addComment(Map<String, String> params) {
        String[] user = user(params.get("token"));
        String caseID = params.get("case_id");
        String language = params.get("lang");
        String text = params.get("comment");
        if (user == null || caseID == null || language == null || text == null || text.trim().isEmpty())
            return Collections.singletonMap("success", false);

        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> comment = new LinkedHashMap<>();
        comment.put("_id", Collections.singletonMap("$id", String.format("%08x%016x", now, ++commentCount)));
        comment.put("case_id", caseID);
        comment.put("lang", language);
        comment.put("user_name", user[1]);
        comment.put("comment", text);
        comment.put("added_time", now);
        comment.put("user_id", user[0]);
        comment.put("user_profile_image", user[2]);
        comments.add(comment);

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        answer.put("comments", commentsOf(caseID, language));
        return answer;
    }

    /** Deletes only the token user's own comment; either way answers that case's comments. */
    private Map<String, Object> deleteComment(Map<String, String> params) {
        String[] user = user(params.get("token"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", false);
        answer.put("comments", new ArrayList<>());
        for (Map<String, Object> comment : comments) {
            if (((Map<?, ?>) comment.get("_id")).get("$id").equals(params.get("comment_id"))) {
                if (user != null && user[0].equals(comment.get("user_id"))) {
                    comments.remove(comment);
                    answer.put("success", true);
                }
                answer.put("comments", commentsOf((String) comment.get("case_id"), (String) comment.get("lang")));
                break;
            }
        }
        return answer;
    }

    /**
     * Applies favorites_removed[i], then adds favorites[i] and keeps the best of scores[<case id>];
     * answers the user's merged scores and favourites.
     */
    private Map<String, Object> sync(Map<String, String> params) {
        String[] user = user(params.get("token"));
        if (user == null)
            return Collections.singletonMap("success", false);

        Set<String> userFavorites = favorites.computeIfAbsent(user[0], k -> new LinkedHashSet<>());
        Map<String, Long> userScores = scores.computeIfAbsent(user[0], k -> new LinkedHashMap<>());
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getKey().startsWith("favorites_removed["))
                userFavorites.remove(param.getValue());
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            String key = param.getKey();
            if (key.startsWith("favorites[")) {
                userFavorites.add(param.getValue());
            } else if (key.startsWith("scores[") && key.endsWith("]")) {
                long score = Long.parseLong(param.getValue());
                userScores.merge(key.substring(7, key.length() - 1), score, Math::max);
            }
        }

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("scores", userScores);
        answer.put("favorites", new ArrayList<>(userFavorites));
        return answer;
    }

    private Map<String, Object> syncProfile(Map<String, String> params) {
        String email = params.get("email");
        if (email == null || email.isEmpty())
            return Collections.singletonMap("ok", false);
        profiles.put(email, params);
        return Collections.singletonMap("ok", true);
    }

    /** Entries of the older index data/cases.json whose id is above since. */
    @SuppressWarnings("unchecked")
    private List<Object> olderCases(Map<String, String> params) throws IOException {
        long since = Long.parseLong(params.getOrDefault("since", "0"));
        List<Object> newer = new ArrayList<>();
        for (Object entry : (List<Object>) readJson("data/cases.json")) {
            if (((Number) ((Map<String, Object>) entry).get("id")).longValue() > since)
                newer.add(entry);
        }
        return newer;
    }

    /** Keeps the posted events that name an event and answers how many it kept. */
    private String stats(Map<String, String> params) {
        Object events = Json.parse(decodeBase64(params.get("data")));
        if (!(events instanceof List))
            throw new IllegalArgumentException("data is not a JSON array");
        int accepted = 0;
        for (Object event : (List<?>) events) {
            if (event instanceof Map && ((Map<?, ?>) event).containsKey("event")) {
                statsEvents.add(event);
                accepted++;
            }
        }
        return String.valueOf(accepted);
    }

    /** A page with the name and discussion of the older case with this id, or null. */
    @SuppressWarnings("unchecked")
    private String discussion(String id) throws IOException {
        for (Object entry : (List<Object>) readJson("data/cases.json")) {
            Map<String, Object> indexEntry = (Map<String, Object>) entry;
            if (String.valueOf(indexEntry.get("id")).equals(id)) {
                Map<String, Object> aCase = (Map<String, Object>) readJson("data/" + indexEntry.get("filename"));
                return "<html><body><h2>" + escapeHtml(aCase.get("name")) + "</h2><p>"
                        + escapeHtml(aCase.get("discussion")) + "</p></body></html>";
            }
        }
        return null;
    }

    /** Serves files under api5/cases/ and data/ of the data folder. */
    private void sendFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(dataDir, URLDecoder.decode(path, StandardCharsets.UTF_8));
        boolean inside = file.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator);
        if (!inside || !(path.startsWith("api5/cases/") || path.startsWith("data/")) || !file.isFile()) {
            send(exchange, 404, TEXT, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".json") ? JSON : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    /** Parses a sign-in stand-in token "stub:<uid>|<name>|<photo url>" into its parts, or null. */
    private static String[] user(String token) {
        if (token == null || !token.startsWith("stub:"))
            return null;
        String[] parts = token.substring(5).split("\\|", 3);
        if (parts[0].isEmpty())
            return null;
        return new String[]{parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : ""};
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null)
            return params;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Decodes wrapped or unwrapped Base64 text. */
    private static String decodeBase64(String data) {
        if (data == null)
            throw new IllegalArgumentException("data is missing");
        return new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
    }

    private static String escapeHtml(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private Object readJson(String relativePath) throws IOException {
        return Json.parse(new String(Files.readAllBytes(new File(dataDir, relativePath).toPath()), StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange exchange, Object answer) throws IOException {
        send(exchange, 200, JSON, Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
