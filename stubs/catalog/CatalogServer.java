// Stand-in for the catalog server (stubs/): a small plain-JDK HTTP server on 127.0.0.1 that serves the paths and bodies com.calnodor.app.cloud.Catalog, its top-level helpers and Blocklist send and read. Run: java stubs/catalog/CatalogServer.java PORT DATADIR

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Catalog stand-in. Everything lives in DATADIR: versions/ID.properties with versions/ID.cvfp (the app's
 * fingerprint index), tracks/ID.properties with tracks/ID.audio, comments/ID.properties, reports.txt, and
 * blocklist.txt (one file hash a line, read on every request; # starts a comment).
 * The client calls some paths with a /v1 prefix and some without; both reach the same handlers.
 */
public class CatalogServer {
    /** Index file magic ("CVFP") and version, as FingerprintIndex writes them. */
    static final int MAGIC = 0x43564650, INDEX_VERSION = 1;
    static final double FRAME_MS = 32.0;
    /** Smoothed votes a 10 s window needs to count as found; hashes seen more often than this are skipped. */
    static final int MIN_SCORE = 48, MAX_OCCURRENCES = 100;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/catalog/CatalogServer.java PORT DATADIR");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("catalog stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ data " + args[1]);
    }

    /** Starts the server (port 0 takes a free one) and returns it; stop it with stop(0). */
    public static HttpServer start(int port, Path dir) throws IOException {
        CatalogServer catalog = new CatalogServer(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", catalog::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "catalog-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    static class Fail extends RuntimeException {
        final int code;
        final String error;

        Fail(int code, String error, String message) {
            super(message);
            this.code = code;
            this.error = error;
        }
    }

    record Reply(int code, String type, byte[] body) {
        static Reply json(String json) {
            return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    final Path dir;
    final TreeMap<Long, Properties> versions, tracks, comments;
    /** Each version's index entries, hash << 32 | frame, sorted. */
    final Map<Long, long[]> indexes = new HashMap<>();

    CatalogServer(Path dir) throws IOException {
        this.dir = dir;
        versions = load("versions");
        tracks = load("tracks");
        comments = load("comments");
        for (long id : versions.keySet()) indexes.put(id, readIndex(Files.readAllBytes(file("versions", id, "cvfp"))));
    }

    void handle(HttpExchange x) throws IOException {
        Reply reply;
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(x, body);
            }
        } catch (Fail f) {
            reply = new Reply(f.code, "application/json; charset=utf-8",
                ("{\"error\":" + q(f.error) + ",\"message\":" + q(f.getMessage()) + "}").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply = new Reply(500, "application/json; charset=utf-8",
                ("{\"error\":\"server\",\"message\":" + q(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
        }
        x.getResponseHeaders().set("Content-Type", reply.type());
        x.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
        try (var out = x.getResponseBody()) {
            out.write(reply.body());
        }
    }

    Reply route(HttpExchange x, byte[] body) throws IOException {
        String method = x.getRequestMethod();
        String path = x.getRequestURI().getPath();
        if (path.startsWith("/v1/")) path = path.substring(3);
        String[] p = path.substring(1).split("/");
        String what = p.length > 3 ? "" : method + " " + p[0] + (p.length > 1 ? " #" : "") + (p.length > 2 ? " " + p[2] : "");
        long id = p.length > 1 ? number(p[1]) : 0;
        switch (what) {
            case "GET blocklist":
                return Reply.json("{\"hashes\":" + strings(blocklist()) + "}");
            case "POST identify":
                return identify(body);
            case "GET search":
                return search(query(x.getRequestURI().getRawQuery()).getOrDefault("q", ""), false);
            case "POST search":
                return search(str(json(body).get("q")), true);
            case "POST versions":
                return uploadVersion(form(x, body));
            case "GET versions #":
                need(versions, id);
                return Reply.json("{" + versionFields(id) + ",\"tracks\":" + tracksJson(id) + "}");
            case "GET versions # tracks":
                need(versions, id);
                return Reply.json("{\"tracks\":" + tracksJson(id) + "}");
            case "GET versions # fingerprint":
                need(versions, id);
                return new Reply(200, "application/octet-stream", Files.readAllBytes(file("versions", id, "cvfp")));
            case "POST versions # tracks":
                need(versions, id);
                return uploadTrack(id, form(x, body));
            case "POST tracks": {
                Map<String, byte[]> form = form(x, body);
                return uploadTrack(number(field(form, "version_id")), form);
            }
            case "DELETE tracks #":
                checkKey(x, need(tracks, id));
                comments.entrySet().removeIf(c -> {
                    if (number(c.getValue().getProperty("trackId")) != id) return false;
                    delete("comments", c.getKey());
                    return true;
                });
                tracks.remove(id);
                delete("tracks", id);
                Files.deleteIfExists(file("tracks", id, "audio"));
                return Reply.json("{\"deleted\":true}");
            case "GET tracks # audio":
                need(tracks, id);
                return new Reply(200, "audio/mp4", Files.readAllBytes(file("tracks", id, "audio")));
            case "POST tracks # like":
            case "DELETE tracks # like": {
                Properties t = need(tracks, id);
                Object on = body.length == 0 ? null : json(body).get("on");
                boolean liked = method.equals("POST") && !Boolean.FALSE.equals(on);
                int likes = Math.max(0, Integer.parseInt(t.getProperty("likes", "0")) + (liked ? 1 : -1));
                t.setProperty("likes", String.valueOf(likes));
                save("tracks", id, t);
                return Reply.json("{\"liked\":" + liked + ",\"likes\":" + likes + "}");
            }
            case "GET tracks # comments": {
                need(tracks, id);
                List<String> list = new ArrayList<>();
                for (var c : comments.descendingMap().entrySet()) {
                    if (number(c.getValue().getProperty("trackId")) == id) list.add(commentJson(c.getKey(), c.getValue()));
                }
                return Reply.json("{\"comments\":[" + String.join(",", list) + "]}");
            }
            case "POST tracks # comments": {
                need(tracks, id);
                Map<String, Object> j = json(body);
                String text = str(j.get("text")).trim();
                if (text.isEmpty()) throw new Fail(400, "bad_request", "empty comment");
                Properties c = new Properties();
                c.setProperty("trackId", String.valueOf(id));
                c.setProperty("name", str(j.get("name")).trim());
                c.setProperty("text", text);
                c.setProperty("createdAt", Instant.now().toString());
                c.setProperty("deleteKey", str(j.get("delete_key")));
                long cid = nextId(comments);
                comments.put(cid, c);
                save("comments", cid, c);
                return Reply.json(commentJson(cid, c));
            }
            case "DELETE comments #":
                checkKey(x, need(comments, id));
                comments.remove(id);
                delete("comments", id);
                return Reply.json("{\"deleted\":true}");
            case "POST comments # report": {
                need(comments, id);
                String line = id + "\t" + str(json(body).get("reason")).replaceAll("\\s", " ") + "\t" + Instant.now() + "\n";
                Files.createDirectories(dir);
                Files.writeString(dir.resolve("reports.txt"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return Reply.json("{\"reported\":true}");
            }
            default:
                throw new Fail(404, "not_found", method + " " + x.getRequestURI().getPath());
        }
    }

    // ---- The work -----------------------------------------------------------------------------

    /** Body: big-endian (hash, frame) int pairs. Votes for version and frame offset, as the app's own matcher does. */
    Reply identify(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int n = body.length / 8;
        int[] hashes = new int[n], frames = new int[n];
        for (int i = 0; i < n; i++) {
            hashes[i] = in.readInt();
            frames[i] = in.readInt();
        }
        long bestVersion = 0;
        int bestOffset = 0, bestScore = 0, runnerUp = 0;
        Map<Integer, Integer> bestVotes = Map.of();
        for (var v : indexes.entrySet()) {
            long[] entries = v.getValue();
            Map<Integer, Integer> votes = new HashMap<>();
            for (int q = 0; q < n; q++) {
                int df = hashes[q] & 0x3F, f1 = hashes[q] & ~0x3F;
                // A pair whose timing moved by one hop still votes.
                for (int b = df - 1; b <= df + 1; b++) {
                    if (b <= 0 || b >= 64) continue;
                    long key = (long) (f1 | b) << 32;
                    int lo = lowerBound(entries, key), hi = lo;
                    while (hi < entries.length && (entries[hi] >>> 32) == (f1 | b)) hi++;
                    if (hi - lo > MAX_OCCURRENCES) continue;
                    for (int e = lo; e < hi; e++) votes.merge((int) entries[e] - frames[q], 1, Integer::sum);
                }
            }
            for (int offset : votes.keySet()) {
                int s = smoothed(votes, offset);
                if (s > bestScore) {
                    bestScore = s;
                    bestOffset = offset;
                    bestVersion = v.getKey();
                    bestVotes = votes;
                }
            }
        }
        for (int offset : bestVotes.keySet()) {
            if (Math.abs(offset - bestOffset) > 5) runnerUp = Math.max(runnerUp, smoothed(bestVotes, offset));
        }
        // Found only when the best offset stands clear of the version's other offsets.
        if (bestScore < MIN_SCORE || bestScore < 2 * runnerUp) return Reply.json("{\"score\":" + bestScore + "}");
        // Sub-frame position from the peak and its two neighbours.
        double frac = (double) (bestVotes.getOrDefault(bestOffset + 1, 0) - bestVotes.getOrDefault(bestOffset - 1, 0)) / bestScore;
        long positionMs = Math.round((bestOffset + frac) * FRAME_MS);
        return Reply.json("{\"match\":{\"version\":{" + versionFields(bestVersion) + "},\"positionMs\":" + positionMs
            + ",\"positionSure\":" + (bestScore >= 2 * runnerUp) + "},\"tracks\":" + tracksJson(bestVersion)
            + ",\"score\":" + bestScore + "}");
    }

    /** Versions whose film title holds the query, with their published tracks and likes counted. */
    Reply search(String query, boolean wrapped) {
        String needle = query.trim().toLowerCase();
        List<String> found = new ArrayList<>();
        for (var v : versions.entrySet()) {
            if (needle.isEmpty() || !v.getValue().getProperty("title").toLowerCase().contains(needle)) continue;
            int count = 0, likes = 0;
            for (Properties t : published(v.getKey()).values()) {
                count++;
                likes += Integer.parseInt(t.getProperty("likes", "0"));
            }
            String fields = versionFields(v.getKey());
            found.add(wrapped ? "{\"version\":{" + fields + "},\"tracks\":" + count + ",\"likes\":" + likes + "}"
                : "{" + fields + ",\"tracks\":" + count + ",\"likes\":" + likes + "}");
        }
        return Reply.json("{\"" + (wrapped ? "results" : "matches") + "\":[" + String.join(",", found) + "]}");
    }

    Reply uploadVersion(Map<String, byte[]> form) throws IOException {
        String title = field(form, "title").trim();
        byte[] fingerprint = form.get("fingerprint");
        if (title.isEmpty() || fingerprint == null) throw new Fail(400, "bad_request", "title and fingerprint needed");
        List<String> hashes = hashes(form);
        checkBlocked(hashes);
        long[] entries = readIndex(fingerprint);
        Properties v = new Properties();
        v.setProperty("title", title);
        String year = field(form, "year").trim();
        if (!year.isEmpty()) v.setProperty("year", String.valueOf(number(year)));
        v.setProperty("label", field(form, "label"));
        v.setProperty("frameCount", String.valueOf(ByteBuffer.wrap(fingerprint).getInt(8)));
        v.setProperty("sourceHashes", String.join(",", hashes));
        long id = nextId(versions);
        Files.createDirectories(dir.resolve("versions"));
        Files.write(file("versions", id, "cvfp"), fingerprint);
        versions.put(id, v);
        indexes.put(id, entries);
        save("versions", id, v);
        return Reply.json("{\"version\":{" + versionFields(id) + "}}");
    }

    /** A track claimed by permission of the rights holder waits for review; others are published at once. */
    Reply uploadTrack(long versionId, Map<String, byte[]> form) throws IOException {
        need(versions, versionId);
        byte[] audio = form.get("audio");
        if (audio == null || audio.length == 0) throw new Fail(400, "bad_request", "no audio");
        List<String> hashes = hashes(form);
        checkBlocked(hashes);
        Properties t = new Properties();
        t.setProperty("versionId", String.valueOf(versionId));
        for (String name : List.of("lang", "kind", "title", "author", "license", "currency", "rights")) {
            String value = field(form, name).trim();
            if (value.isEmpty() && !name.equals("currency")) throw new Fail(400, "bad_request", "missing " + name);
            t.setProperty(name, value.isEmpty() ? "EUR" : value);
        }
        t.setProperty("rightsNote", form.containsKey("rightsNote") ? field(form, "rightsNote") : field(form, "rights_note"));
        String price = form.containsKey("priceCents") ? field(form, "priceCents") : field(form, "price_cents");
        t.setProperty("priceCents", String.valueOf(price.isBlank() ? 0 : number(price)));
        t.setProperty("sourceHashes", String.join(",", hashes));
        String key = field(form, "delete_key");
        t.setProperty("deleteKey", key.isEmpty() ? newKey() : key);
        t.setProperty("status", t.getProperty("rights").equals("rightsholder_permission") ? "review" : "published");
        t.setProperty("likes", "0");
        t.setProperty("size", String.valueOf(audio.length));
        long id = nextId(tracks);
        Files.createDirectories(dir.resolve("tracks"));
        Files.write(file("tracks", id, "audio"), audio);
        tracks.put(id, t);
        save("tracks", id, t);
        String json = trackJson(id, t);
        return Reply.json(json.substring(0, json.length() - 1) + ",\"deleteKey\":" + q(t.getProperty("deleteKey")) + "}");
    }

    void checkBlocked(List<String> hashes) throws IOException {
        Set<String> blocked = new HashSet<>(blocklist());
        for (String h : hashes) {
            if (blocked.contains(h)) throw new Fail(403, "blocked", "this source is blocked");
        }
    }

    List<String> blocklist() throws IOException {
        Path f = dir.resolve("blocklist.txt");
        List<String> out = new ArrayList<>();
        if (!Files.exists(f)) return out;
        for (String line : Files.readAllLines(f)) {
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) out.add(line);
        }
        return out;
    }

    static void checkKey(HttpExchange x, Properties p) {
        String key = x.getRequestHeaders().getFirst("X-Delete-Key");
        if (key == null || !key.equals(p.getProperty("deleteKey"))) throw new Fail(403, "forbidden", "wrong delete key");
    }

    static long[] readIndex(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data);
        if (data.length < 16 || b.getInt() != MAGIC || b.getInt() != INDEX_VERSION) {
            throw new Fail(400, "bad_fingerprint", "not a fingerprint index");
        }
        b.getInt();
        int count = b.getInt();
        if (count < 0 || b.remaining() < count * 8L) throw new Fail(400, "bad_fingerprint", "truncated index");
        long[] entries = new long[count];
        b.asLongBuffer().get(entries);
        Arrays.sort(entries);
        return entries;
    }

    static int lowerBound(long[] entries, long key) {
        int lo = 0, hi = entries.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (entries[mid] < key) lo = mid + 1; else hi = mid;
        }
        return lo;
    }

    static int smoothed(Map<Integer, Integer> votes, int offset) {
        return votes.getOrDefault(offset - 1, 0) + votes.get(offset) + votes.getOrDefault(offset + 1, 0);
    }

    // ---- JSON out -----------------------------------------------------------------------------

    String versionFields(long id) {
        Properties v = versions.get(id);
        String title = v.getProperty("title"), year = v.getProperty("year");
        // A film is the first version uploaded under its title and year.
        long filmId = id;
        for (var o : versions.entrySet()) {
            Properties w = o.getValue();
            if (w.getProperty("title").equalsIgnoreCase(title) && String.valueOf(year).equals(String.valueOf(w.getProperty("year")))) {
                filmId = Math.min(filmId, o.getKey());
            }
        }
        long durationMs = Math.round(Integer.parseInt(v.getProperty("frameCount")) * FRAME_MS);
        return "\"id\":" + id + ",\"label\":" + q(v.getProperty("label", "")) + ",\"durationMs\":" + durationMs
            + ",\"film\":{\"id\":" + filmId + ",\"title\":" + q(title) + ",\"year\":" + (year == null ? "null" : year) + "}";
    }

    Map<Long, Properties> published(long versionId) {
        Map<Long, Properties> out = new LinkedHashMap<>();
        for (var t : tracks.entrySet()) {
            if (number(t.getValue().getProperty("versionId")) == versionId && t.getValue().getProperty("status").equals("published")) {
                out.put(t.getKey(), t.getValue());
            }
        }
        return out;
    }

    String tracksJson(long versionId) {
        List<String> list = new ArrayList<>();
        published(versionId).forEach((id, t) -> list.add(trackJson(id, t)));
        return "[" + String.join(",", list) + "]";
    }

    String trackJson(long id, Properties t) {
        long count = comments.values().stream().filter(c -> number(c.getProperty("trackId")) == id).count();
        StringBuilder s = new StringBuilder("{\"id\":" + id + ",\"versionId\":" + t.getProperty("versionId"));
        for (String name : List.of("lang", "kind", "title", "author", "license", "currency", "status")) {
            s.append(",\"").append(name).append("\":").append(q(t.getProperty(name)));
        }
        return s.append(",\"priceCents\":").append(t.getProperty("priceCents")).append(",\"offsetMs\":0,\"size\":")
            .append(t.getProperty("size")).append(",\"likes\":").append(t.getProperty("likes", "0"))
            .append(",\"comments\":").append(count).append("}").toString();
    }

    static String commentJson(long id, Properties c) {
        return "{\"id\":" + id + ",\"trackId\":" + c.getProperty("trackId") + ",\"name\":" + q(c.getProperty("name"))
            + ",\"text\":" + q(c.getProperty("text")) + ",\"createdAt\":" + q(c.getProperty("createdAt")) + "}";
    }

    static String strings(List<String> list) {
        List<String> quoted = new ArrayList<>();
        for (String s : list) quoted.add(q(s));
        return "[" + String.join(",", quoted) + "]";
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : String.valueOf(s).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    // ---- Requests in --------------------------------------------------------------------------

    static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "bad_request", "not a number: " + s);
        }
    }

    static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    static Properties need(Map<Long, Properties> map, long id) {
        Properties p = map.get(id);
        if (p == null) throw new Fail(404, "not_found", "no such id " + id);
        return p;
    }

    static String field(Map<String, byte[]> form, String name) {
        byte[] v = form.get(name);
        return v == null ? "" : new String(v, StandardCharsets.UTF_8);
    }

    static List<String> hashes(Map<String, byte[]> form) {
        String joined = form.containsKey("sourceHashes") ? field(form, "sourceHashes") : field(form, "source_hashes");
        List<String> out = new ArrayList<>();
        for (String h : joined.split(",")) if (!h.isBlank()) out.add(h.trim());
        return out;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** multipart/form-data: each part's name to its bytes. */
    static Map<String, byte[]> form(HttpExchange x, byte[] body) {
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!type.startsWith("multipart/form-data") || !m.find()) throw new Fail(400, "bad_request", "multipart expected");
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        // The first boundary has no CRLF before it: search from a virtual CRLF.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2;
        while (pos >= -2) {
            int start = pos + delimiter.length;
            if (start + 1 >= body.length || body[start] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headEnd + 4);
            if (headEnd < 0 || next < 0) throw new Fail(400, "bad_request", "broken multipart");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(body, start, headEnd - start, StandardCharsets.UTF_8));
            if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(body, headEnd + 4, next));
            pos = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A JSON object body: its top-level keys with string, number, boolean or null values. */
    static Map<String, Object> json(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        int[] at = {0};
        try {
            Object o = value(s, at);
            if (o instanceof Map<?, ?> map) {
                @SuppressWarnings("unchecked") Map<String, Object> out = (Map<String, Object>) map;
                return out;
            }
        } catch (RuntimeException e) {
            // answered below
        }
        throw new Fail(400, "bad_request", "JSON object expected");
    }

    static Object value(String s, int[] at) {
        skip(s, at);
        char c = s.charAt(at[0]);
        if (c == '{') {
            Map<String, Object> map = new HashMap<>();
            at[0]++;
            skip(s, at);
            if (s.charAt(at[0]) == '}') { at[0]++; return map; }
            while (true) {
                String key = (String) value(s, at);
                skip(s, at);
                if (s.charAt(at[0]++) != ':') throw new IllegalArgumentException();
                map.put(key, value(s, at));
                skip(s, at);
                char d = s.charAt(at[0]++);
                if (d == '}') return map;
                if (d != ',') throw new IllegalArgumentException();
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            at[0]++;
            while ((c = s.charAt(at[0]++)) != '"') {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(at[0]++);
                switch (c) {
                    case 'n' -> b.append('\n');
                    case 'r' -> b.append('\r');
                    case 't' -> b.append('\t');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16)); at[0] += 4; }
                    default -> b.append(c);
                }
            }
            return b.toString();
        }
        int end = at[0];
        while (end < s.length() && ",}] \t\r\n".indexOf(s.charAt(end)) < 0) end++;
        String word = s.substring(at[0], end);
        at[0] = end;
        return switch (word) {
            case "true" -> Boolean.TRUE;
            case "false" -> Boolean.FALSE;
            case "null" -> null;
            default -> Double.parseDouble(word);
        };
    }

    static void skip(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
    }

    // ---- Storage ------------------------------------------------------------------------------

    Path file(String kind, long id, String ext) {
        return dir.resolve(kind).resolve(id + "." + ext);
    }

    TreeMap<Long, Properties> load(String kind) throws IOException {
        TreeMap<Long, Properties> out = new TreeMap<>();
        Path d = dir.resolve(kind);
        if (!Files.isDirectory(d)) return out;
        try (var files = Files.list(d)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String name = f.getFileName().toString();
                if (!name.endsWith(".properties")) continue;
                Properties p = new Properties();
                try (Reader r = Files.newBufferedReader(f)) {
                    p.load(r);
                }
                out.put(Long.parseLong(name.substring(0, name.indexOf('.'))), p);
            }
        }
        return out;
    }

    void save(String kind, long id, Properties p) throws IOException {
        Files.createDirectories(dir.resolve(kind));
        try (Writer w = Files.newBufferedWriter(file(kind, id, "properties"))) {
            p.store(w, null);
        }
    }

    void delete(String kind, long id) {
        try {
            Files.deleteIfExists(file(kind, id, "properties"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static long nextId(TreeMap<Long, Properties> map) {
        return map.isEmpty() ? 1 : map.lastKey() + 1;
    }

    static String newKey() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }
}
