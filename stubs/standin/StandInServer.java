/*
 * Stands in for the app's back-end server (uploads, location and Bluetooth posts, notification
 * poll, login) and the API and update servers of the com.bririvo kits, on 127.0.0.1 for runs and
 * tests on this machine. JDK only. Any path is accepted; the answer is picked by method, content
 * type and fields:
 *   GET /files/NAME: a kept file.  GET /_received: JSON list of the kept requests.
 *   POST /_admin/user?username=&password=[&other login body fields], /_admin/notify?token= (body:
 *   JSON held for the poll), /_admin/version?lastest=&desc=[&name=] (body: the package).
 *   .../ServiceUser/login: the login.  JSON posts: location/Bluetooth posts; with "source" the
 *   notification poll.  client=droid: the update check.  Multipart with mFile0: the app's upload.
 *   Anything else: the kits' API, echoing what it got.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs one JDK HttpServer on the loopback address, with this object as the handler for every path;
 * handle passes each exchange to route, turns any exception into a 500 JSON reply, and closes the
 * exchange in every case. route answers /_received, /_admin/ and GET /files/ before it looks at
 * the body; every other request is first recorded in received, with its parsed body and saved file
 * URLs, and then answered by the first matching case in the order login, JSON, client=droid,
 * mFile0, echo. The users, notifications, version, received and saved-counter state is shared
 * between the admin calls, the public methods and the handler threads, and is read and written
 * only under this object's monitor. A notification poll removes the list held for its token, so
 * each held list is returned once. json and parseOrText are a small hand-written JSON writer and
 * reader: JSON numbers come back as BigDecimal, and text that does not parse is kept as a plain
 * string.
 */
public class StandInServer implements HttpHandler {

    /** The salt that utils/httputils/MD5.addSign appends before signing. */
    private static final String SIGN_SALT = "YOUR_SIGN_SALT";

    private final HttpServer server;
    private final File dir;
    private final List<Object> received = new ArrayList<>();
    private final Map<String, Map<String, Object>> users = new HashMap<>();
    private final Map<String, List<Object>> notifications = new HashMap<>();
    private final Map<String, Object> version = new LinkedHashMap<>();
    private int saved;

    private StandInServer(int port, File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** port 0 takes any free port; uploads and the update package are kept in dir. */
    public static StandInServer start(int port, File dir) throws IOException {
        return new StandInServer(port, dir);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The kept requests as the JSON that GET /_received answers. */
    public synchronized String received() {
        return json(received);
    }

    /** Needs "username" and "password"; the other fields (userid, fullname, ...) go into the login body. */
    public synchronized void addUser(Map<String, ?> fields) {
        Map<String, Object> user = new LinkedHashMap<>(fields);
        user.putIfAbsent("userid", String.valueOf(users.size() + 1));
        users.put(String.valueOf(user.get("username")), user);
    }

    public synchronized void putNotification(String token, String data) {
        notifications.computeIfAbsent(token, t -> new ArrayList<>()).add(parseOrText(data));
    }

    /** The version the update check offers; the package is kept and served as its updateurl. */
    public synchronized void setVersion(String lastest, String desc, String name, byte[] apk) throws IOException {
        version.put("lastest", lastest);
        version.put("desc", desc);
        version.put("updateurl", save(name, apk));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, map("status", "500", "message", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), lower = type.toLowerCase();
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, Object> params = form(query);
        if (path.equals("/_received")) {
            send(ex, 200, "application/json;charset=utf-8", received().getBytes(UTF_8));
            return;
        }
        if (path.startsWith("/_admin/")) {
            String what = path.substring(8);
            if (what.equals("user")) addUser(params);
            else if (what.equals("notify")) putNotification(String.valueOf(params.get("token")), new String(body, UTF_8));
            else if (what.equals("version")) setVersion(String.valueOf(params.get("lastest")), String.valueOf(params.get("desc")),
                    String.valueOf(params.getOrDefault("name", "update.apk")), body);
            else { reply(ex, 404, map("status", "404", "message", "unknown admin call")); return; }
            reply(ex, 200, map("status", "200", "message", "成功"));
            return;
        }
        if (method.equals("GET") && path.startsWith("/files/")) {
            File f = new File(dir, new File(path.substring(7)).getName());
            if (!f.isFile()) { reply(ex, 404, map("status", "404", "message", "文件不存在")); return; }
            String ct = URLConnection.guessContentTypeFromName(f.getName());
            send(ex, 200, ct == null ? "application/octet-stream" : ct, Files.readAllBytes(f.toPath()));
            return;
        }

        Map<String, Object> files = new LinkedHashMap<>();
        Map<String, Object> fields = lower.startsWith("multipart/") ? multipart(type, body, files)
                : lower.startsWith("application/x-www-form-urlencoded") ? form(new String(body, UTF_8)) : null;
        Object got = fields != null ? fields : lower.contains("json") ? parseOrText(new String(body, UTF_8)) : new String(body, UTF_8);
        if (fields != null) params.putAll(fields);
        synchronized (this) {
            received.add(map("method", method, "path", path, "query", query, "body", got, "files", files));
        }

        if (path.endsWith("/ServiceUser/login")) reply(ex, 200, login(String.valueOf(params.get("content"))));
        else if (lower.contains("json")) reply(ex, 200, jsonPost(got));
        else if ("droid".equals(params.get("client"))) reply(ex, 200, updateCheck());
        else if (files.containsKey("mFile0")) reply(ex, 200, map("status", true, "msg", "成功", "fileurls", new ArrayList<>(files.values())));
        else {
            List<Object> items = new ArrayList<>();
            for (Map.Entry<String, Object> e : params.entrySet()) items.add(map("name", e.getKey(), "value", e.getValue()));
            for (Map.Entry<String, Object> e : files.entrySet()) items.add(map("name", e.getKey(), "value", e.getValue()));
            reply(ex, 200, map("status", "200", "message", "成功",
                    "data", map("method", method, "path", path, "params", params, "files", files), "show_data", items));
        }
    }

    /** Location, Bluetooth and notification posts: a token is required; "source" marks the notification poll. */
    private Object jsonPost(Object got) {
        Object token = got instanceof Map ? ((Map<?, ?>) got).get("token") : null;
        String key = token instanceof Map ? (((Map<?, ?>) token).isEmpty() ? "" : json(token)) : token == null ? "" : token.toString();
        if (key.isEmpty()) return result(false, "401", "token不能为空", null);
        if (!((Map<?, ?>) got).containsKey("source")) return result(true, "0", "成功", null);
        List<Object> held;
        synchronized (this) {
            held = notifications.remove(key);
        }
        return held == null ? result(false, "404", "没有新的通知", null) : result(true, "0", "成功", held);
    }

    private static Object result(boolean ok, String code, String msg, Object data) {
        return map("result", map("IsSuccess", ok, "ErrorCode", code, "ErrorMsg", msg), "data", data);
    }

    /** Checks the sign the way MD5.addSign makes it, then the account added through addUser. */
    private Object login(String content) throws Exception {
        Object parsed = parseOrText(content);
        Map<?, ?> c = parsed instanceof Map ? (Map<?, ?>) parsed : map();
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<?, ?> e : new TreeMap<Object, Object>(c).entrySet()) {
            if (!e.getKey().equals("sign")) plain.append(e.getValue());
        }
        StringBuilder ascii = new StringBuilder();
        for (char ch : plain.append(SIGN_SALT).toString().toCharArray()) ascii.append((int) ch);
        String sign = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(ascii.toString().getBytes(UTF_8))));
        if (!sign.equals(c.get("sign"))) return map("status", false, "scode", "403", "msg", "签名错误", "body", null);
        Map<String, Object> body;
        synchronized (this) {
            Map<String, Object> user = users.get(String.valueOf(c.get("username")));
            if (user == null || !String.valueOf(user.get("password")).equals(String.valueOf(c.get("password"))))
                return map("status", false, "scode", "401", "msg", "用户名或密码错误", "body", null);
            body = new LinkedHashMap<>(user);
        }
        body.remove("password");
        body.put("token", UUID.randomUUID().toString());
        return map("status", true, "scode", "0", "msg", "登录成功", "body", body);
    }

    private synchronized Object updateCheck() {
        return version.isEmpty() ? map("status", "404", "message", "没有可用的版本")
                : map("status", "200", "message", "成功", "data", new LinkedHashMap<>(version));
    }

    /** Text parts come back as fields; file parts are saved and put in files as field to URL. */
    private Map<String, Object> multipart(String type, byte[] body, Map<String, Object> files) throws IOException {
        Map<String, Object> fields = new LinkedHashMap<>();
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = utf8(part.substring(0, h)), data = part.substring(h + 4, Math.max(h + 4, part.length() - 2));
            String name = attr(head, "name"), file = attr(head, "filename");
            if (file == null) fields.put(name, utf8(data));
            else files.put(name, save(file, data.getBytes(ISO_8859_1)));
        }
        return fields;
    }

    private synchronized String save(String name, byte[] data) throws IOException {
        String kept = (++saved) + "_" + new File(name).getName().replaceAll("[^\\w.\\-]", "_");
        Files.write(new File(dir, kept).toPath(), data);
        return url() + "/files/" + kept;
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(ISO_8859_1), UTF_8);
    }

    private static Map<String, Object> form(String text) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (text == null) return m;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return m;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void reply(HttpExchange ex, int code, Object answer) throws IOException {
        send(ex, code, "application/json;charset=utf-8", json(answer).getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringJoiner j;
        if (o instanceof Map) {
            j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(json(String.valueOf(e.getKey())) + ":" + json(e.getValue()));
            return j.toString();
        }
        if (o instanceof Collection) {
            j = new StringJoiner(",", "[", "]");
            for (Object v : (Collection<?>) o) j.add(json(v));
            return j.toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    /** The parsed JSON, or the text itself when it is not JSON. */
    private static Object parseOrText(String text) {
        try {
            int[] p = {0};
            Object v = value(text, p);
            return skip(text, p) < text.length() ? text : v;
        } catch (RuntimeException e) {
            return text;
        }
    }

    private static int skip(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
        return p[0];
    }

    private static Object value(String s, int[] p) {
        char c = s.charAt(skip(s, p));
        if (c == '{' || c == '[') {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            for (p[0]++; ; ) {
                char d = s.charAt(skip(s, p));
                if (d == '}' || d == ']') { p[0]++; return c == '{' ? m : l; }
                if (d == ',') { p[0]++; continue; }
                Object v = value(s, p);
                if (c == '[') { l.add(v); continue; }
                if (s.charAt(skip(s, p)) != ':') throw new IllegalArgumentException("not JSON");
                p[0]++;
                m.put((String) v, value(s, p));
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (p[0]++; (c = s.charAt(p[0]++)) != '"'; b.append(c)) {
                if (c != '\\') continue;
                c = s.charAt(p[0]++);
                if (c == 'u') { c = (char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16); p[0] += 4; }
                else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
            }
            return b.toString();
        }
        int start = p[0];
        while (p[0] < s.length() && ",:]} \t\r\n".indexOf(s.charAt(p[0])) < 0) p[0]++;
        String t = s.substring(start, p[0]);
        return t.equals("null") ? null : t.equals("true") || t.equals("false") ? (Object) Boolean.valueOf(t) : new BigDecimal(t);
    }

    /** args: [port (default 0)] [folder (default ./standin-files)]; prints its URL and runs until killed. */
    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, new File(args.length > 1 ? args[1] : "standin-files"));
        System.out.println(s.url());
    }
}
