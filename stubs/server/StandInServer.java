// Stand-in for the servers the Weather Whiskers app calls (not part of the app): weather,
// autocomplete, cat content server, pack configs, ads list, version check, pack lists, event
// pixels, images and the policy pages. It answers from the JSON tables in its data directory,
// re-read on every request, and appends each event pixel's query string to the record file.
// Run: java stubs/server/StandInServer.java <dataDir> <recordFile> [keystore.p12]
// Listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https with the stand-in certificate
// server.p12 next to the data directory, password changeit); both serve the same handler.

import com.sun.net.httpserver.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static final String IMG = "http://images.catforecast.example/";
    static final String CONFIG = "https://config.catforecast.example/config/";
    static final String[] DIRS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    static Path data, record;

    record Reply(int status, String type, byte[] body) {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        data = Path.of(args[0]);
        record = Path.of(args[1]);
        Path keystore = args.length > 2 ? Path.of(args[2]) : data.toAbsolutePath().getParent().resolve("server.p12");
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("Stand-in server on 127.0.0.1:80 and :443, data " + data + ", pixels to " + record);
    }

    static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
            reply = route(host, ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery());
            if (reply == null) reply = json(404, obj("error", true));
            System.out.println(reply.status() + " " + host + ex.getRequestURI());
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, obj("error", true));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    static Reply route(String host, String path, String rawQuery) throws IOException {
        Map<String, String> q = params(rawQuery);
        String file = path.substring(path.lastIndexOf('/') + 1);
        switch (host) {
            case "api.weatherblink.example":
                return path.equals("/forecast") ? json(200, weather(q.getOrDefault("q", ""))) : null;
            case "autocomplete.wunderground.com":
                return path.equals("/aq") ? json(200, autocomplete(q.getOrDefault("query", ""))) : null;
            case "ccs.catforecast.example":
                if (!path.equals("/ccs")) return null;
                Map<String, Object> pack = pack("title", q.getOrDefault("PackageId", ""));
                if (pack == null) return json(404, obj("error", true));
                return json(200, obj("id", pack.get("id"), "updated", pack.get("updated"),
                        "url", CONFIG + str(pack, "title").replace(" ", "%20") + ".json"));
            case "config.catforecast.example":
                if (!path.startsWith("/config/") || !file.endsWith(".json")) return null;
                return config(pack("title", decode(file.substring(0, file.length() - 5))));
            case "config.appcdn.example":
            case "assets.example":
                if (!file.endsWith(".json")) return null;
                return config(pack("backups", file.startsWith("ccssample_") ? "ccssample" : file.substring(0, file.length() - 5)));
            case "content.example":
                return path.equals("/mobile_weather/android_ads_api2.txt") ? json(200, load("ads.json")) : null;
            case "api.catforecast.example":
                if (path.equals("/version_check")) return json(200, load("version.json"));
                if (path.equals("/packs/group_a.json") || path.equals("/packs/group_b.json")) return json(200, packList(path.substring(13, 14)));
                return null;
            case "pixel.catforecast.example":
                if (!path.equals("/pixel")) return null;
                String line = (rawQuery == null ? "" : rawQuery.replaceFirst("^\\?+", "")) + "\n";
                synchronized (StandInServer.class) {
                    Files.createDirectories(record.toAbsolutePath().getParent());
                    Files.writeString(record, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                return new Reply(200, "text/plain", new byte[0]);
            case "images.catforecast.example":
                return file.endsWith(".png") ? new Reply(200, "image/png", png(file)) : null;
            case "www.privacy-site.example":
                String page = path.equals("/android/privacy/") || path.equals("/android/privacy") ? "privacy.html"
                        : path.equals("/android/terms/") || path.equals("/android/terms") ? "terms.html" : null;
                return page == null ? null : new Reply(200, "text/html; charset=utf-8", Files.readAllBytes(data.resolve(page)));
            default:
                return null;
        }
    }

    // ---- weather: a place name ("Springfield", "Springfield, IL") or "lat,lon" ----

    static Object weather(String query) throws IOException {
        String q = query.trim().replaceAll("\\s*,\\s*", ",");
        List<Map<String, Object>> found = new ArrayList<>();
        if (q.matches("-?[0-9.]+,-?[0-9.]+")) {
            double lat = Double.parseDouble(q.split(",")[0]), lon = Double.parseDouble(q.split(",")[1]);
            double best = Double.MAX_VALUE;
            for (Map<String, Object> c : cities()) {
                double dLat = num(c, "lat") - lat, dLon = (num(c, "lon") - lon) * Math.cos(Math.toRadians(lat));
                if (dLat * dLat + dLon * dLon < best) {
                    best = dLat * dLat + dLon * dLon;
                    found = new ArrayList<>(List.of(c));
                }
            }
        } else {
            for (Map<String, Object> c : cities()) {
                if (q.equalsIgnoreCase(str(c, "name")) || q.equalsIgnoreCase(str(c, "name") + "," + str(c, "state"))) found.add(c);
            }
        }
        if (found.isEmpty()) return obj("error", true);
        if (found.size() > 1) {
            List<Object> locations = new ArrayList<>();
            for (Map<String, Object> c : found) locations.add(obj("query", display(c).replace(" ", "%20")));
            return obj("locations", locations);
        }
        return forecast(found.get(0));
    }

    static Map<String, Object> forecast(Map<String, Object> c) {
        long now = System.currentTimeMillis() / 1000;
        int tz = (int) num(c, "tzOffset");
        List<Object> days = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            long date = now + i * 86400L;
            int hour = localHour(date, tz);
            days.add(obj("date", date, "high", high(c, i), "low", low(c, i), "temperature", temp(c, i, hour),
                    "conditions", condition(c, i), "currentConditions", condition(c, i, hour)));
        }
        List<Object> hours = new ArrayList<>();
        long today = Math.floorDiv(now + tz * 60L, 86400);
        for (int k = 0; k < 24; k++) {
            long date = now - now % 3600 + k * 3600L;
            int hour = localHour(date, tz), day = (int) (Math.floorDiv(date + tz * 60L, 86400) - today);
            String cond = condition(c, day, hour);
            int pop = cond.contains("Chance") ? 40 : cond.matches(".*(Rain|Snow|Thunder).*") ? 80
                    : cond.contains("Cloud") || cond.equals("Overcast") || cond.equals("Fog") ? 20 : 0;
            hours.add(obj("date", date, "hour", String.valueOf(hour), "temperature", temp(c, day, hour), "condition", cond,
                    "windDirection", DIRS[(k + str(c, "name").length()) % 8],
                    "windSpeed", String.valueOf(3 + (k * 5 + (int) num(c, "high")) % 14),
                    "humidity", String.valueOf(35 + pop / 2 + k % 5),
                    "qpf", cond.matches(".*(Rain|Thunder).*") ? String.format(Locale.ROOT, "%.2f", pop / 400.0) : "0.00",
                    "snow", cond.contains("Snow") ? String.format(Locale.ROOT, "%.1f", pop / 100.0) : "0.0",
                    "pop", String.valueOf(pop)));
        }
        List<Object> alerts = new ArrayList<>();
        if (c.get("alert") instanceof Map<?, ?> alert) {
            // in force from this hour for a day, local time
            DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.ofTotalSeconds(tz * 60));
            Instant from = Instant.ofEpochSecond(now - now % 3600);
            alerts.add(obj("phenomena", alert.get("phenomena"), "significance", alert.get("significance"), "message", alert.get("message"),
                    "from", f.format(from), "to", f.format(from.plusSeconds(86400))));
        }
        return obj("location", obj("display", display(c), "tzOffset", tz), "forecast", days, "hourly", hours,
                "alerts", alerts, "error", false, "retrieved", now);
    }

    // day i's temperatures move by a few degrees around the city's base high/low
    static int shift(Map<String, Object> c, int day) { return Math.floorMod(day * 5 + str(c, "name").length(), 7) - 3; }

    static int high(Map<String, Object> c, int day) { return (int) num(c, "high") + shift(c, day); }

    static int low(Map<String, Object> c, int day) { return (int) num(c, "low") + shift(c, day); }

    // warmest at 15:00 local, coolest at 03:00
    static int temp(Map<String, Object> c, int day, int hour) {
        double warmth = Math.max(0, 1 - Math.abs(hour - 15) / 12.0);
        return (int) Math.round(low(c, day) + (high(c, day) - low(c, day)) * warmth);
    }

    static String condition(Map<String, Object> c, int day) {
        List<Object> conds = list(c.get("conditions"));
        return (String) conds.get(day % conds.size());
    }

    // the sky at that local hour: "Sunny" reads "Clear" at night (before 6:00, from 18:00)
    static String condition(Map<String, Object> c, int day, int hour) {
        String cond = condition(c, day);
        return (hour < 6 || hour >= 18) && cond.equals("Sunny") ? "Clear" : cond;
    }

    static int localHour(long date, int tzOffset) { return (int) Math.floorMod(date + tzOffset * 60L, 86400) / 3600; }

    static String display(Map<String, Object> c) { return str(c, "name") + ", " + str(c, "state"); }

    static List<Map<String, Object>> cities() throws IOException {
        List<Map<String, Object>> cities = new ArrayList<>();
        for (Object c : list(load("cities.json"))) cities.add(map(c));
        return cities;
    }

    static Object autocomplete(String query) throws IOException {
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> c : cities()) {
            if (display(c).toLowerCase().startsWith(query.trim().toLowerCase())) {
                results.add(obj("name", display(c), "zmw", c.get("zmw"), "tz", c.get("tz"), "tzs", c.get("tzs")));
            }
        }
        return obj("RESULTS", results);
    }

    // ---- cat packs: the pack table plus the condition table make each pack's config ----

    // the pack whose field equals value (or, for a list field, holds it)
    static Map<String, Object> pack(String field, String value) throws IOException {
        for (Object p : list(load("packs.json"))) {
            Object v = map(p).get(field);
            if (value.equals(v) || (v instanceof List<?> l && l.contains(value))) return map(p);
        }
        return null;
    }

    static String slug(Object name) { return name.toString().toLowerCase().replace(" ", "_"); }

    static Reply config(Map<String, Object> pack) throws IOException {
        if (pack == null) return null;
        List<Object> conditions = new ArrayList<>();
        for (Object row : list(load("conditions.json"))) {
            Map<String, Object> r = map(row);
            String base = IMG + slug(pack.get("title")) + "_" + r.get("key");
            Map<String, Object> asset = obj("catBgImagePortrait", base + "_portrait.png", "catBgImageLandscape", base + "_landscape.png",
                    "catHeadImage", base + "_head.png", "widgetSymbolImage", base + "_symbol.png", "symbolFont", "ws_" + r.get("symbol"),
                    "colorCode", r.get("color"), "commentary", r.get("commentary"), "widgetCommentary", r.get("widgetCommentary"));
            conditions.add(obj("name", r.get("name"), "tempLow", r.get("tempLow"), "tempHigh", r.get("tempHigh"),
                    "dayNight", r.get("dayNight"), "assets", List.of(asset)));
        }
        Map<String, Object> reply = obj("id", pack.get("id"), "updated", pack.get("updated"), "conditions", conditions);
        if (Boolean.TRUE.equals(pack.get("deprecated"))) reply.put("deprecated", true);
        return json(200, reply);
    }

    static Object packList(String group) throws IOException {
        List<Object> packs = new ArrayList<>();
        for (Object row : list(load("packs.json"))) {
            Map<String, Object> p = map(row);
            if (!str(p, "groups").contains(group)) continue;
            String base = IMG + slug(p.get("title"));
            List<Object> previews = new ArrayList<>();
            for (Object name : list(p.get("previews"))) {
                previews.add(obj("previewImage", base + "_preview_" + slug(name) + ".png", "previewName", name));
            }
            packs.add(obj("packSku", p.get("sku"), "packTitle", p.get("title"), "packTitleLol", p.get("lol"), "packPrice", p.get("price"),
                    "packImagePortrait", base + "_pack_portrait.png", "packImageLandscape", base + "_pack_landscape.png",
                    "previewImages", previews));
        }
        return obj("packs", packs);
    }

    // a solid colour taken from the name, so different images differ; each channel at most half,
    // dark enough for the app's white text over it
    static byte[] png(String name) throws IOException {
        boolean wide = name.contains("landscape");
        BufferedImage image = new BufferedImage(wide ? 160 : 90, wide ? 90 : 160, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0x7F7F7F;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- small helpers: query strings, JSON in and out ----

    static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return params;
    }

    static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return (List<Object>) o; }

    static String str(Map<String, Object> m, String key) { return String.valueOf(m.get(key)); }

    static double num(Map<String, Object> m, String key) { return ((Number) m.get(key)).doubleValue(); }

    static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", write(value).getBytes(StandardCharsets.UTF_8));
    }

    static Object load(String name) throws IOException {
        return new Parser(Files.readString(data.resolve(name))).value();
    }

    static String write(Object v) {
        if (v instanceof Map<?, ?> m) {
            List<String> parts = new ArrayList<>();
            for (Map.Entry<?, ?> e : m.entrySet()) parts.add(write(e.getKey()) + ":" + write(e.getValue()));
            return "{" + String.join(",", parts) + "}";
        }
        if (v instanceof List<?> l) {
            List<String> parts = new ArrayList<>();
            for (Object o : l) parts.add(write(o));
            return "[" + String.join(",", parts) + "]";
        }
        if (v instanceof String s) {
            StringBuilder sb = new StringBuilder("\"");
            for (char ch : s.toCharArray()) {
                if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
                else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                else sb.append(ch);
            }
            return sb.append('"').toString();
        }
        return String.valueOf(v); // numbers, booleans, null
    }

    // a small JSON reader for the data files: objects, arrays, strings, numbers, true/false/null
    static class Parser {
        final String s;
        int i;

        Parser(String s) { this.s = s; }

        Object value() {
            char ch = skip();
            if (ch == '{' || ch == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                for (i++; skip() != (ch == '{' ? '}' : ']'); ) {
                    if (ch == '[') l.add(value());
                    else {
                        String key = (String) value();
                        skip();
                        i++; // ':'
                        m.put(key, value());
                    }
                    if (skip() == ',') i++;
                }
                i++;
                return ch == '{' ? m : l;
            }
            if (ch == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char c = s.charAt(i);
                    if (c == '\\') {
                        c = s.charAt(++i);
                        if (c == 'u') c = (char) Integer.parseInt(s.substring(i + 1, (i += 4) + 1), 16);
                        else if (c == 'n') c = '\n';
                    }
                    sb.append(c);
                }
                i++;
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        char skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }
    }
}
