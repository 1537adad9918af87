// Stand-in for the collection server that the app's ApiClient
// (src/main/java/com/cymezo/photocollector/api/ApiClient.java) talks to. JDK only.
//
// Run by hand:   java stubs/server/ApiServer.java [port [seed file]]   (port 18686 by default)
// From a test:   ApiServer server = ApiServer.start(18686); ... server.stop();
//
// Organisations, collectors and the photo specs come from seed.txt (its format is described at
// its top); uploaded records live in memory for as long as the server runs. Every API path is a
// POST (a GET with a query string works too) whose parameters are form fields, except
// /uploadCollectRecord, which takes a flat JSON object. Every answer is a JSON object with "code"
// (200 when fine, else 400/404/405 with "msg"), sent with HTTP status 200. The stored made photo
// of a record is served as image/jpeg at GET /image/<transaction_no>.jpg.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class ApiServer {
    public static final int DEFAULT_PORT = 18686;
    /** Records per album_list page. */
    public static final int PAGE_SIZE = 10;
    /** Upload fields that carry a base64 image; the last two may be left out. */
    public static final List<String> IMAGE_FIELDS = Arrays.asList(
            "made_image", "beautified_image", "mask_image", "id_card_front", "id_card_back");

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TX_DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** One stored upload. images maps the IMAGE_FIELDS that were sent to their decoded bytes. */
    public static final class Record {
        public final long photoInfoId;
        public final String transactionNo;
        public final long collectorId;
        public final String name;
        public final String idCode;
        public final LocalDateTime shootingTime;
        public final Map<String, byte[]> images;

        Record(long photoInfoId, String transactionNo, long collectorId, String name, String idCode,
               LocalDateTime shootingTime, Map<String, byte[]> images) {
            this.photoInfoId = photoInfoId;
            this.transactionNo = transactionNo;
            this.collectorId = collectorId;
            this.name = name;
            this.idCode = idCode;
            this.shootingTime = shootingTime;
            this.images = images;
        }
    }

    /** Ends a request with this code and msg. */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** Seed lines by kind ("org", "sub", ...), each split on '|'. */
    private final Map<String, List<String[]>> seed = new HashMap<>();
    private final List<Record> records = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService pool;

    private ApiServer(int port, Path seedFile) throws IOException {
        for (String line : Files.readAllLines(seedFile, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            String[] f = line.trim().split("\\|", -1);
            seed.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1:port with the seed found by findSeed(); port 0 picks a free one. */
    public static ApiServer start(int port) {
        return start(port, findSeed());
    }

    public static ApiServer start(int port, Path seedFile) {
        try {
            return new ApiServer(port, seedFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The port actually bound. */
    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * The seed: system property stubserver.seed, else stubs/server/seed.txt or seed.txt under the
     * working directory, else seed.txt beside the source file this was launched from.
     */
    public static Path findSeed() {
        List<Path> tries = new ArrayList<>();
        String prop = System.getProperty("stubserver.seed");
        if (prop != null) tries.add(Paths.get(prop));
        tries.add(Paths.get("stubs", "server", "seed.txt"));
        tries.add(Paths.get("seed.txt"));
        for (String arg : System.getProperty("sun.java.command", "").split(" ")) {
            if (arg.endsWith("ApiServer.java")) tries.add(Paths.get(arg).resolveSibling("seed.txt"));
        }
        for (Path p : tries) if (Files.isRegularFile(p)) return p;
        throw new IllegalStateException("seed.txt not found, tried " + tries);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ApiServer server = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("stub collection server on http://127.0.0.1:" + server.port() + "/");
    }

    /** Stores a record shot at shootingTime (tests may use past days) and returns it. */
    public synchronized Record addRecord(long collectorId, String name, String idCode,
                                         LocalDateTime shootingTime, Map<String, byte[]> images) {
        long id = records.size() + 1;
        String tx = TX_DAY.format(shootingTime) + String.format("%06d", id);
        Record r = new Record(id, tx, collectorId, name, idCode, shootingTime.withNano(0),
                Collections.unmodifiableMap(new LinkedHashMap<>(images)));
        records.add(r);
        return r;
    }

    /** A copy of the stored records, by photo_info_id ascending. */
    public synchronized List<Record> records() {
        return new ArrayList<>(records);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/image/") && path.endsWith(".jpg")) {
                Record r = byTransaction(path.substring(7, path.length() - 4));
                byte[] jpeg = r == null ? null : r.images.get("made_image");
                if (jpeg == null) send(ex, 404, "application/json", obj(404, "msg", "no such image"));
                else send(ex, 200, "image/jpeg", jpeg);
                return;
            }
            Map<String, Object> out;
            try {
                out = answer(path, params(ex));
            } catch (Fail f) {
                out = obj(f.code, "msg", f.getMessage());
            }
            send(ex, 200, "application/json; charset=UTF-8", out);
        } catch (RuntimeException e) {
            send(ex, 500, "application/json; charset=UTF-8", obj(500, "msg", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
        StringBuilder json = new StringBuilder();
        if (!(body instanceof byte[])) writeJson(json, body);
        byte[] bytes = body instanceof byte[] ? (byte[]) body : json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** The query string's fields plus the body's: a JSON object or form fields. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        formDecode(ex.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(chunk)) != -1; ) buf.write(chunk, 0, n);
        String body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/json") || body.trim().startsWith("{")) p.putAll(readFlatJson(body));
        else formDecode(body, p);
        return p;
    }

    private static void formDecode(String text, Map<String, String> into) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    // ---- the API ----

    private synchronized Map<String, Object> answer(String path, Map<String, String> p) {
        switch (path) {
            case "/collectorLogin": {
                String account = str(p, "account");
                String[] c = rows("collector").stream()
                        .filter(f -> f[2].equals(account)).findFirst().orElse(null);
                if (c == null) throw new Fail(404, "unknown account " + account);
                if (!c[3].equals(p.getOrDefault("pwd", ""))) throw new Fail(405, "wrong password");
                String[] sub = need("sub", c[6]);
                return obj(200, "collector_id", Long.parseLong(c[1]), "collector_name", c[4],
                        "app_title", c[5], "main_organization_id", Long.parseLong(sub[2]),
                        "sub_organization_id", Long.parseLong(sub[1]), "sub_organization_name", sub[3]);
            }
            case "/getDefaultIdCodeBeginning": {
                collector(p);
                return obj(200, "default_id_code_beginning", need("sub", str(p, "sub_organization_id"))[4]);
            }
            case "/getIdphotoSpecInfo": {
                collector(p);
                String org = need("org", str(p, "main_organization_id"))[1];
                String[] s = rows("spec").stream()
                        .filter(f -> f[2].equals(org)).findFirst()
                        .orElseThrow(() -> new Fail(404, "no spec for organisation " + org));
                return obj(200, "spec_id", Long.parseLong(s[1]), "spec_name", s[3], "print_size", s[4],
                        "pixel_size", s[5], "file_size", s[6], "solution", s[7], "bg_color", s[8],
                        "other_info", s[9]);
            }
            case "/getSpecParam": {
                String[] s = need("param", str(p, "spec_id"));
                return obj(200, "width", Integer.parseInt(s[2]), "height", Integer.parseInt(s[3]),
                        "ratios", s[4], "bg_color", s[5], "file_min_size", Integer.parseInt(s[6]),
                        "file_max_size", Integer.parseInt(s[7]), "ppi", Integer.parseInt(s[8]));
            }
            case "/getTodayCollectCount":
                return obj(200, "today_collect_count", todayCount(collector(p)));
            case "/getAccCollectCount": {
                long id = collector(p);
                return obj(200, "acc_collect_count", records.stream().filter(r -> r.collectorId == id).count());
            }
            case "/getTodayRank": {
                long mine = todayCount(collector(p));
                String org = need("org", str(p, "main_organization_id"))[1];
                long ahead = rows("collector").stream()
                        .filter(c -> need("sub", c[6])[2].equals(org))
                        .filter(c -> todayCount(Long.parseLong(c[1])) > mine).count();
                return obj(200, "today_rank", 1 + ahead);
            }
            case "/getAlbum": {
                long id = collector(p);
                String day = str(p, "day");
                LocalDate on;
                try {
                    on = day.equals("all_date") ? null : LocalDate.parse(day, DAY);
                } catch (DateTimeParseException e) {
                    throw new Fail(400, "bad day " + day);
                }
                return page(r -> r.collectorId == id
                        && (on == null || r.shootingTime.toLocalDate().equals(on)), num(p, "last_record_id"));
            }
            case "/searchInAlbum": {
                long id = collector(p);
                String content = str(p, "content");
                return page(r -> r.collectorId == id
                        && (r.name.contains(content) || r.idCode.contains(content)), num(p, "last_record_id"));
            }
            case "/getImage": {
                String tx = str(p, "transaction_no");
                if (byTransaction(tx) == null) throw new Fail(404, "unknown transaction_no " + tx);
                return obj(200, "created_image", "http://127.0.0.1:" + port() + "/image/" + tx + ".jpg");
            }
            case "/uploadCollectRecord": {
                long id = collector(p);
                String name = str(p, "people_name");
                String idCode = str(p, "people_id_code");
                Map<String, byte[]> images = new LinkedHashMap<>();
                for (String field : IMAGE_FIELDS) {
                    String b64 = field.startsWith("id_card") ? p.get(field) : str(p, field);
                    if (b64 == null || b64.isEmpty()) continue;
                    try {
                        images.put(field, Base64.getDecoder().decode(b64.replaceAll("\\s", "")));
                    } catch (IllegalArgumentException e) {
                        throw new Fail(400, "bad base64 in " + field);
                    }
                }
                Record r = addRecord(id, name, idCode, LocalDateTime.now(), images);
                return obj(200, "transaction_no", r.transactionNo, "photo_info_id", r.photoInfoId);
            }
            default:
                throw new Fail(404, "no such path " + path);
        }
    }

    /** album_quantity: all matches; album_list: the first PAGE_SIZE matches after the cursor. */
    private Map<String, Object> page(Predicate<Record> match, long lastRecordId) {
        List<Record> all = records.stream().filter(match).collect(Collectors.toList());
        List<Map<String, Object>> list = all.stream().filter(r -> r.photoInfoId > lastRecordId)
                .limit(PAGE_SIZE)
                .map(r -> item("photo_info_id", r.photoInfoId, "transaction_no", r.transactionNo,
                        "shooting_time", TIME.format(r.shootingTime), "people_id_code", r.idCode,
                        "people_name", r.name))
                .collect(Collectors.toList());
        return obj(200, "album_quantity", all.size(), "album_list", list);
    }

    private long todayCount(long collectorId) {
        LocalDate today = LocalDate.now();
        return records.stream().filter(r -> r.collectorId == collectorId
                && r.shootingTime.toLocalDate().equals(today)).count();
    }

    private synchronized Record byTransaction(String tx) {
        return records.stream().filter(r -> r.transactionNo.equals(tx)).findFirst().orElse(null);
    }

    /** The collector_id parameter, which must name a seeded collector. */
    private long collector(Map<String, String> p) {
        long id = num(p, "collector_id");
        need("collector", String.valueOf(id));
        return id;
    }

    private List<String[]> rows(String kind) {
        return seed.getOrDefault(kind, Collections.<String[]>emptyList());
    }

    /** The seed line of this kind whose first field is id; 404 when there is none. */
    private String[] need(String kind, String id) {
        return rows(kind).stream().filter(f -> f[1].equals(id)).findFirst()
                .orElseThrow(() -> new Fail(404, "unknown " + kind + " " + id));
    }

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) throw new Fail(400, "missing " + key);
        return v;
    }

    private static long num(Map<String, String> p, String key) {
        String v = str(p, key).trim();
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw new Fail(400, "bad " + key + ": " + v);
        }
    }

    // ---- tiny JSON ----

    /** An answer: code first, then the key/value pairs. */
    private static Map<String, Object> obj(int code, Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.putAll(item(kv));
        return m;
    }

    private static Map<String, Object> item(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Writes maps, collections, numbers, booleans, null and (everything else as) strings. */
    private static void writeJson(StringBuilder sb, Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map || v instanceof Collection) {
            boolean isMap = v instanceof Map;
            sb.append(isMap ? '{' : '[');
            String sep = "";
            for (Object o : isMap ? ((Map<?, ?>) v).entrySet() : (Collection<?>) v) {
                sb.append(sep);
                sep = ",";
                if (isMap) {
                    writeJson(sb, String.valueOf(((Map.Entry<?, ?>) o).getKey()));
                    sb.append(':');
                    o = ((Map.Entry<?, ?>) o).getValue();
                }
                writeJson(sb, o);
            }
            sb.append(isMap ? '}' : ']');
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    /**
     * Reads a flat JSON object whose values are strings, numbers, booleans or null. Values come
     * back as text (numbers as written); null values are left out. Anything else is a 400.
     */
    static Map<String, String> readFlatJson(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        int[] at = {0};
        expect(s, at, '{');
        if (peek(s, at) == '}') return m;
        while (true) {
            String key = readString(s, at);
            expect(s, at, ':');
            char c = peek(s, at);
            if (c == '"') {
                m.put(key, readString(s, at));
            } else if (c == '{' || c == '[') {
                throw new Fail(400, "nested value in " + key);
            } else {
                int start = at[0];
                while (at[0] < s.length() && ",} \t\r\n".indexOf(s.charAt(at[0])) < 0) at[0]++;
                String raw = s.substring(start, at[0]);
                if (raw.isEmpty()) throw new Fail(400, "no value for " + key);
                if (!raw.equals("null")) m.put(key, raw);
            }
            char next = peek(s, at);
            at[0]++;
            if (next == '}') return m;
            if (next != ',') throw new Fail(400, "bad JSON at " + (at[0] - 1));
        }
    }

    /** The next non-blank character, without consuming it. */
    private static char peek(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
        if (at[0] >= s.length()) throw new Fail(400, "JSON ends early");
        return s.charAt(at[0]);
    }

    private static void expect(String s, int[] at, char c) {
        if (peek(s, at) != c) throw new Fail(400, "expected '" + c + "' at " + at[0]);
        at[0]++;
    }

    private static String readString(String s, int[] at) {
        expect(s, at, '"');
        StringBuilder sb = new StringBuilder();
        while (at[0] < s.length()) {
            char c = s.charAt(at[0]++);
            if (c == '"') return sb.toString();
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (at[0] >= s.length()) break;
            char e = s.charAt(at[0]++);
            if ("bfnrt".indexOf(e) >= 0) {
                sb.append("\b\f\n\r\t".charAt("bfnrt".indexOf(e)));
            } else if (e == 'u') {
                try {
                    sb.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16));
                } catch (RuntimeException ex) {
                    throw new Fail(400, "bad \\u escape");
                }
                at[0] += 4;
            } else {
                sb.append(e); // \" \\ \/
            }
        }
        throw new Fail(400, "unterminated string");
    }
}
