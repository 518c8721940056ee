/*
 * A plain stand-in for the SDK maker's API server, which can't be had here.
 * The tests and the example game run it on this machine (127.0.0.1) and point
 * the SDK's BaseUrl at it. It is NOT the real server: it only follows the
 * request/answer contract the SDK expects, builds every answer from the
 * request it got, and keeps its state in memory.
 */
package com.welvolor.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class ApiServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK = "10X98765432";

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger counter = new AtomicInteger();

    private final Map<String, String> apps = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> requests = new ConcurrentHashMap<>();

    private volatile boolean debug;
    private volatile boolean confirm;
    private volatile String boxPackage = "";
    private volatile String boxUrl = "";
    private volatile List<String> platforms = new ArrayList<>();
    private volatile String guideKey = "";
    private volatile int guideImages;
    private volatile boolean vipEnabled = true;
    private volatile boolean serviceEnabled = true;
    private volatile boolean showBall = true;
    private final String noticeHtml;
    private volatile int welfareInterval = 60000;

    private static class Account {
        final String name;
        final String uid;
        volatile String password;
        volatile String token = "";
        volatile boolean identityBound;

        Account(String name, String uid, String password) {
            this.name = name;
            this.uid = uid;
            this.password = password;
        }
    }

    private static class Order {
        final String orderId;
        final Map<String, String> params;
        volatile boolean paid;

        Order(String orderId, Map<String, String> params) {
            this.orderId = orderId;
            this.params = params;
        }
    }

    /** An error answer: {"code":code,"msg":msg,"data":null}. */
    private static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ApiServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        noticeHtml = "<p>Welcome to the game!</p><img src=\"" + baseUrl + "/notice.png\">";
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static ApiServer start(int port) {
        try {
            ApiServer s = new ApiServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void registerApp(String appId, String appKey) {
        apps.put(appId, appKey);
    }

    public void addAccount(String account, String password) {
        Account existing = accounts.get(account);
        if (existing != null) {
            existing.password = password;
        } else {
            accounts.put(account, new Account(account, newUid(), password));
        }
    }

    public void setInitOptions(boolean debug, boolean confirm) {
        this.debug = debug;
        this.confirm = confirm;
    }

    public void setBox(String boxPackage, String boxUrl) {
        this.boxPackage = boxPackage;
        this.boxUrl = boxUrl;
    }

    public void setPlatforms(String... names) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, names);
        platforms = list;
    }

    /** images = 0 means login answers "controlGuide": null. */
    public void setGuide(String key, int images) {
        guideKey = key;
        guideImages = images;
    }

    public void setWelfare(boolean vipEnabled, boolean serviceEnabled, boolean showBall) {
        this.vipEnabled = vipEnabled;
        this.serviceEnabled = serviceEnabled;
        this.showBall = showBall;
    }

    public void setWelfareInterval(int ms) {
        welfareInterval = ms;
    }

    /** The only way an order becomes paid. */
    public void markPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            throw new IllegalArgumentException("Unknown order: " + orderId);
        }
        order.paid = true;
    }

    /** The params of each request received on this path, oldest first. */
    public List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = requests.get(path);
        if (list == null) {
            return new ArrayList<>();
        }
        synchronized (list) {
            List<Map<String, String>> copy = new ArrayList<>();
            for (Map<String, String> m : list) {
                copy.add(Collections.unmodifiableMap(new LinkedHashMap<>(m)));
            }
            return copy;
        }
    }

    // ---- HTTP handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new LinkedHashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            // The SDK always posts multipart bodies.
            parseMultipart(boundary(ex.getRequestHeaders().getFirst("Content-Type")), body, p);
            requests.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>())).add(p);

            if (path.startsWith("/api/")) {
                Object data;
                try {
                    data = api(path, p);
                } catch (ApiError e) {
                    send(ex, 200, "application/json; charset=utf-8", answer(e.code, e.getMessage(), null));
                    return;
                }
                if (data == null) {
                    send(ex, 404, "application/json; charset=utf-8", answer(404, "Not found", null));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", answer(0, "ok", data));
                }
            } else if (path.equals("/handle_request")) {
                send(ex, 200, "application/json; charset=utf-8", answer(0, "ok", map("received", true)));
            } else if (path.equals("/notice.png")) {
                send(ex, 200, "image/png", png(0x3366cc));
            } else if (path.matches("/guide/\\d{1,4}\\.png")) {
                int n = Integer.parseInt(path.substring(7, path.length() - 4));
                if (n < 1 || n > guideImages) {
                    sendHtml(ex, 404, "Not found", "<p>No such image.</p>");
                } else {
                    send(ex, 200, "image/png", png(guideColor(n)));
                }
            } else if (path.equals("/user_center")) {
                userCenter(ex, p);
            } else if (path.equals("/pay_page")) {
                payPage(ex, p);
            } else {
                sendHtml(ex, 404, "Not found", "<p>Not found.</p>");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "application/json; charset=utf-8", answer(500, String.valueOf(e), null));
        } finally {
            ex.close();
        }
    }

    /** Returns the data of a successful answer, or null for an unknown path. */
    private Object api(String path, Map<String, String> p) throws ApiError {
        switch (path) {
            case "/api/init":
                return init(p);
            case "/api/login":
                return login(p);
            case "/api/role":
                return role(p);
            case "/api/pay/order":
                return payOrder(p);
            case "/api/pay/status":
                return payStatus(p);
            case "/api/notice":
                return map("title", "Notice", "content", noticeHtml);
            case "/api/kf_pop_notify":
                if (get(p, "roleId").isEmpty()) {
                    throw new ApiError(1003, "roleId is required");
                }
                return map("vipEnabled", vipEnabled, "serviceEnabled", serviceEnabled, "showBall", showBall);
            case "/api/kf_send":
                return map("content", "We received your message: " + get(p, "content"),
                        "msgType", "text", "datetime", System.currentTimeMillis());
            case "/api/bind_identify":
                return bindIdentify(p);
            default:
                return null;
        }
    }

    private Object init(Map<String, String> p) throws ApiError {
        String appId = get(p, "appId");
        String key = apps.get(appId);
        if (key == null || !key.equals(get(p, "appKey"))) {
            throw new ApiError(1001, "Unknown app");
        }
        Map<String, Object> plats = new LinkedHashMap<>();
        for (String name : platforms) {
            plats.put(name, name + "-" + appId);
        }
        return map("debug", debug, "confirm", confirm, "boxPackage", boxPackage, "boxUrl", boxUrl,
                "platforms", plats, "userCenterUrl", baseUrl + "/user_center");
    }

    private Object login(Map<String, String> p) throws ApiError {
        String name = get(p, "account");
        String password = get(p, "password");
        if (name.isEmpty()) {
            throw new ApiError(1002, "Account not found");
        }
        boolean registered = false;
        Account acc;
        synchronized (accounts) {
            acc = accounts.get(name);
            if (acc == null) {
                acc = new Account(name, newUid(), password);
                accounts.put(name, acc);
                registered = true;
            }
        }
        if (!acc.password.equals(password)) {
            throw new ApiError(1002, "Wrong password");
        }
        synchronized (acc) {
            if (acc.token.isEmpty()) {
                acc.token = randomHex(16);
            }
        }

        Object guide = null;
        int images = guideImages;
        if (images > 0) {
            List<Object> list = new ArrayList<>();
            for (int i = 1; i <= images; i++) {
                String url = baseUrl + "/guide/" + i + ".png";
                list.add(map("portPic", url, "landPic", url));
            }
            guide = map("welfareTips", map("key", guideKey, "list", list));
        }
        return map("userInfo", map("userName", acc.name),
                "data", map("user", map("uid", acc.uid, "token", acc.token)),
                "controlGuide", guide,
                "account", map("registered", registered, "needsBindPrompt", !acc.identityBound,
                        "welfareInterval", welfareInterval));
    }

    private Object role(Map<String, String> p) throws ApiError {
        if (get(p, "roleId").isEmpty() || get(p, "serverId").isEmpty()) {
            throw new ApiError(1003, "roleId and serverId are required");
        }
        return map("reported", true);
    }

    private Object payOrder(Map<String, String> p) throws ApiError {
        BigDecimal amount;
        try {
            amount = new BigDecimal(get(p, "amount").trim());
        } catch (NumberFormatException e) {
            amount = null;
        }
        if (amount == null || amount.signum() <= 0) {
            throw new ApiError(1005, "Invalid amount");
        }
        String id = String.format("WV%d%04d", System.currentTimeMillis(), counter.incrementAndGet());
        orders.put(id, new Order(id, new LinkedHashMap<>(p)));
        return map("orderId", id, "payUrl", baseUrl + "/pay_page?orderId=" + id);
    }

    private Object payStatus(Map<String, String> p) throws ApiError {
        Order order = orders.get(get(p, "orderId"));
        if (order == null) {
            throw new ApiError(1006, "Unknown order");
        }
        return map("orderId", order.orderId, "paid", order.paid);
    }

    private Object bindIdentify(Map<String, String> p) throws ApiError {
        Account acc = findByUid(get(p, "uid"));
        if (acc == null) {
            throw new ApiError(1002, "Account not found");
        }
        if (get(p, "realName").trim().isEmpty()) {
            throw new ApiError(1004, "Real name is required");
        }
        if (!validIdNumber(get(p, "idNumber"))) {
            throw new ApiError(1004, "Invalid ID number");
        }
        acc.identityBound = true;
        return map("bound", true);
    }

    private void userCenter(HttpExchange ex, Map<String, String> p) throws IOException {
        Account acc = findByUid(get(p, "uid"));
        if (acc == null || acc.token.isEmpty() || !acc.token.equals(get(p, "token"))) {
            sendHtml(ex, 403, "User center", "<p>Not signed in.</p>");
            return;
        }
        sendHtml(ex, 200, "User center", "<h1>User center</h1><p>Account: <b id=\"account\">"
                + escapeHtml(acc.name) + "</b></p><p>UID: " + escapeHtml(acc.uid) + "</p>");
    }

    private void payPage(HttpExchange ex, Map<String, String> p) throws IOException {
        Order order = orders.get(get(p, "orderId"));
        if (order == null) {
            sendHtml(ex, 404, "Payment", "<p>Unknown order.</p>");
            return;
        }
        sendHtml(ex, 200, "Payment", "<h1>Payment</h1><p>Order: " + escapeHtml(order.orderId)
                + "</p><p>Product: " + escapeHtml(get(order.params, "productName"))
                + "</p><p>Amount: " + escapeHtml(get(order.params, "amount"))
                + "</p><p>Status: " + (order.paid ? "paid" : "waiting for payment") + "</p>");
    }

    // ---- helpers ----

    private String newUid() {
        return String.valueOf(100000 + counter.incrementAndGet());
    }

    private Account findByUid(String uid) {
        for (Account a : accounts.values()) {
            if (a.uid.equals(uid)) {
                return a;
            }
        }
        return null;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** 18 characters: 17 digits and an ISO 7064 MOD 11-2 check character. */
    static boolean validIdNumber(String id) {
        if (id == null || id.length() != 18) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char c = id.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
            sum += (c - '0') * ID_WEIGHTS[i];
        }
        return Character.toUpperCase(id.charAt(17)) == ID_CHECK.charAt(sum % 11);
    }

    private static String get(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendHtml(HttpExchange ex, int status, String title, String body) throws IOException {
        send(ex, status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + escapeHtml(title) + "</title></head><body>" + body + "</body></html>");
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- request parsing ----

    /** Query strings: %XX is decoded, '+' is kept (the SDK sends values unencoded). */
    private static void parseQuery(String raw, Map<String, String> p) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            int hi;
            int lo;
            if (b[i] == '%' && i + 2 < b.length
                    && (hi = Character.digit(b[i + 1], 16)) >= 0 && (lo = Character.digit(b[i + 2], 16)) >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String boundary(String type) {
        if (type == null) {
            return null;
        }
        for (String param : type.split(";")) {
            param = param.trim();
            if (param.toLowerCase().startsWith("boundary=")) {
                String b = param.substring(9).trim();
                if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) {
                    b = b.substring(1, b.length() - 1);
                }
                return b;
            }
        }
        return null;
    }

    /** Parts are "--boundary CRLF headers CRLF CRLF value CRLF"; the last delimiter ends with "--". */
    private static void parseMultipart(String boundary, byte[] body, Map<String, String> p) {
        if (boundary == null || boundary.isEmpty()) {
            return;
        }
        // ISO-8859-1 maps bytes 1:1 to chars, so values can be turned back into bytes.
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            pos += delim.length();
            if (s.startsWith("--", pos)) {
                break;
            }
            int lineEnd = s.indexOf("\r\n", pos);
            if (lineEnd < 0) {
                break;
            }
            int start = lineEnd + 2;
            int next = s.indexOf("\r\n" + delim, start);
            if (next < 0) {
                break;
            }
            String part = s.substring(start, next);
            String headers;
            String value;
            if (part.startsWith("\r\n")) {
                headers = "";
                value = part.substring(2);
            } else {
                int split = part.indexOf("\r\n\r\n");
                headers = split < 0 ? part : part.substring(0, split);
                value = split < 0 ? "" : part.substring(split + 4);
            }
            String name = partName(headers);
            if (name != null) {
                p.put(utf8(name), utf8(value));
            }
            pos = next + 2;
        }
    }

    private static String partName(String headers) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String param : line.substring(line.indexOf(':') + 1).split(";")) {
                param = param.trim();
                if (param.startsWith("name=")) {
                    String n = param.substring(5);
                    if (n.length() >= 2 && n.startsWith("\"") && n.endsWith("\"")) {
                        n = n.substring(1, n.length() - 1);
                    }
                    return n.replace("%22", "\"").replace("%0D", "\r").replace("%0A", "\n");
                }
            }
        }
        return null;
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    // ---- JSON ----

    private static String answer(int code, String msg, Object data) {
        return GSON.toJson(map("code", code, "msg", msg, "data", data));
    }

    // ---- PNG ----

    private static int guideColor(int n) {
        return ((n * 73) & 0xff) << 16 | ((n * 151 + 40) & 0xff) << 8 | ((n * 211 + 90) & 0xff);
    }

    /** An 8x8 PNG of one colour. */
    static byte[] png(int rgb) {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
