/*
 * Stand-in for the SDK's backend (a game's server, not rebuilt): keeps its state in memory and answers each path
 * that ApiClient calls.
 *
 * It is an HTTP proxy on 127.0.0.1: start() points the JVM's proxy properties at it, so every plain-http request
 * of the app's test mode (hosts *.sdktest.gamesdk.example) arrives here with the absolute URL in its request line.
 * A request is routed on the first label of the host and the path, e.g. "login/AccountLogin/login". An https
 * tunnel (CONNECT) is refused with 403, any host outside gamesdk.example gets 404. Billing is a stand-in too:
 * every order stays unpaid unless a test calls payOrder.
 */
package example.gamesdk;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.*;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GameBackend implements Closeable {
    private static final String APP = "http://app.sdktest.gamesdk.example";
    /** MockWebServer logs every request at INFO; a run prints only what the game receives. */
    private static final java.util.logging.Logger SERVER_LOG = java.util.logging.Logger.getLogger(MockWebServer.class.getName());

    /** An account as the server keeps it. */
    private static final class Account {
        String id, name, password, phone, thirdId, regId;
        String source = "", nickname = "", headimgurl = "", unionid = "";
        String idCard, idName;
        boolean verified;      // real-name check passed
        boolean phoneChecked;  // verifyUserPhone passed, so the phone may be removed
        final JSONArray roles = new JSONArray();
    }

    /** A message of the message centre, or a popup. */
    private static final class Note {
        final int id;
        final String userId, title, text, webUrl, time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        final boolean popup;
        boolean read;

        Note(int id, String userId, String title, String text, String webUrl, boolean popup) {
            this.id = id;
            this.userId = userId;
            this.title = title;
            this.text = text;
            this.webUrl = webUrl;
            this.popup = popup;
        }
    }

    private final String gameId;
    private final String gameSecret;
    private final Random random = new Random();
    private MockWebServer server;
    private volatile boolean down;

    public final JSONObject appSetting = obj("qq_appid", "1101", "wx_appid", "wx_standin", "wx_appsecret", "standin_secret");
    public final JSONObject allSetting = obj("k_gzyx_game_is_show_float_view", "1", "k_gzyx_game_sdk_is_show_phone", "0");
    public boolean realNameRequired;
    public boolean realNameForced;
    public byte[] downloadBytes = "standin-apk".getBytes();
    private String latestVersion;
    private boolean forceUpdate;

    private final Map<String, Account> accounts = new LinkedHashMap<>();   // user_id -> account
    private final Map<String, String> smsCodes = new HashMap<>();           // phone -> last code
    private final Map<String, String> sessions = new LinkedHashMap<>();     // user_key -> user_id
    private final List<Note> notes = new ArrayList<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();   // order_id -> order
    private final Map<String, List<JSONObject>> recorded = new HashMap<>();
    private final Map<String, List<WebSocket>> sockets = new HashMap<>();
    private final List<JSONObject> games = new ArrayList<>();
    private int nextUserId = 10001;
    private int nextNoteId = 1;
    private int nextOrderId = 100001;

    public GameBackend(String gameId, String gameSecret) {
        this.gameId = gameId;
        this.gameSecret = gameSecret;
        games.add(obj("name", "星海物语", "icon", APP + "/game/2001/icon.png", "url", APP + "/game/2001"));
        games.add(obj("name", "三国小将", "icon", APP + "/game/2002/icon.png", "url", APP + "/game/2002"));
    }

    // ---- server life ----

    public void start() throws IOException {
        SERVER_LOG.setLevel(java.util.logging.Level.WARNING);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // a kept-alive connection ignores DISCONNECT_AT_START here, so it is closed before the answer
                if (down) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                try {
                    return handle(request);
                } catch (Exception e) {
                    return reply(err("0", "服务器异常: " + e));
                }
            }

            @Override public MockResponse peek() {  // consulted when a connection opens
                return down ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) : super.peek();
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getPort()));
        }
    }

    public int getPort() { return server.getPort(); }

    @Override public void close() {
        for (String p : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) System.clearProperty(p);
        try {
            if (server != null) server.shutdown();
        } catch (IOException e) {
            // already closed
        }
    }

    public void setDown(boolean down) { this.down = down; }

    // ---- what tests set and read ----

    public synchronized void setLatestVersion(String version, boolean force) {
        latestVersion = version;
        forceUpdate = force;
    }

    public synchronized String register(String userName, String password) { return newAccount(userName, password).id; }

    public synchronized String smsCode(String phone) { return smsCodes.get(phone); }

    public synchronized void addMessage(String userId, String title, String content, String webUrl) {
        notes.add(new Note(nextNoteId++, userId, title, content, webUrl, false));
    }

    public synchronized void addPopup(String userId, String title, String message, String webUrl) {
        notes.add(new Note(nextNoteId++, userId, title, message, webUrl, true));
    }

    public synchronized void payOrder(String orderId) {
        JSONObject order = orders.get(orderId);
        if (order == null) throw new IllegalArgumentException("no order " + orderId);
        put(order, "status", "1");
    }

    public synchronized String createOrder(JSONObject order) {
        String id = "GB" + nextOrderId++;
        orders.put(id, with(copy(order), "order_id", id, "status", "0", "total_fee", order.optInt("total_fee")));
        return id;
    }

    public synchronized List<JSONObject> requests(String route) {
        List<JSONObject> list = recorded.get(route);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public synchronized JSONObject user(String userId) {
        Account a = accounts.get(userId);
        if (a == null) return null;
        JSONArray roles = new JSONArray();
        for (int i = 0; i < a.roles.length(); i++) roles.put(copy(a.roles.optJSONObject(i)));
        return obj("user_id", a.id, "user_name", a.name, "password", a.password, "phone", a.phone,
                "source", a.source, "nickname", a.nickname, "reg_id", a.regId, "idcard_status", idcardStatus(a),
                "id_card", a.idCard, "id_name", a.idName, "roles", roles);
    }

    public synchronized boolean sendSocket(String userId, String text) {
        List<WebSocket> open = sockets.get(userId);
        if (open == null || open.isEmpty()) return false;
        for (WebSocket ws : open) ws.send(text);
        return true;
    }

    public synchronized int socketCount(String userId) {
        List<WebSocket> open = sockets.get(userId);
        return open == null ? 0 : open.size();
    }

    // ---- routing ----

    private synchronized MockResponse handle(RecordedRequest req) {
        if ("CONNECT".equals(req.getMethod())) return new MockResponse().setResponseCode(403);
        String target = req.getRequestLine().split(" ")[1];
        HttpUrl url = HttpUrl.parse(target);
        if (url == null) url = HttpUrl.parse("http://" + req.getHeader("Host") + target);  // not proxied
        if (url == null || !url.host().endsWith("gamesdk.example")) return new MockResponse().setResponseCode(404);
        String route = url.host().substring(0, url.host().indexOf('.')) + url.encodedPath();
        if ("GET".equals(req.getMethod())) return get(route, url, req);

        String text = req.getBody().readUtf8();
        JSONObject body = parseBody(text);
        if (body == null) {
            record(route, obj("raw", text));
            return reply(err("0", "请求数据格式错误"));
        }
        if (route.startsWith("pay/")) {  // the cashier page: order fields in the body, the signed ones in the query
            for (String name : url.queryParameterNames()) {
                if (!body.has(name)) put(body, name, url.queryParameter(name));
            }
            record(route, body);
            return cashier(body);
        }
        record(route, body);
        JSONObject answer = post(route, body);
        return answer == null ? new MockResponse().setResponseCode(404) : reply(answer);
    }

    private JSONObject post(String route, JSONObject b) {
        switch (route) {
            case "app/AppInit/dynamicInitData":
                return ok("", obj("app_setting", appSetting, "all_setting", allSetting));
            case "app/Version/lastest":
                if (latestVersion == null || latestVersion.equals(b.optString("app_version"))) return err("0", "已是最新版本");
                return with(ok("发现新版本", null), "version", latestVersion, "content", "发现新版本 " + latestVersion,
                        "force_update", forceUpdate ? 1 : 0, "download_url", APP + "/download/update.apk");
            case "login/Sms/smsSend": {
                String phone = b.optString("user_name");
                if (phone.isEmpty()) return err("0", "手机号不能为空");
                sendCode(phone);
                return ok("验证码已发送", null);
            }
            case "login/AccountLogin/login":
                return accountLogin(b);
            case "login/Account/changePassword": {
                Account a = find(b.optString("user_name"));
                if (a == null) return err("0", "账号不存在");
                if (!codeMatches(b.optString("user_name"), b.optString("verify_code"))) return err("10", "验证码错误，请重新获取");
                if (b.optString("new_user_password").isEmpty()) return err("0", "密码不能为空");
                a.password = b.optString("new_user_password");
                return loginReply(a, false);
            }
            case "login/AuthLogin/login":
                return authLogin(b);
            case "login/account/getUserInfo": {
                Account a = find(b.optString("user_name"));
                if (a == null) return err("0", "账号不存在");
                return ok("", obj("user_id", a.id, "user_name", a.name, "user_key", sessionOf(a),
                        "openid", a.phone == null ? "" : a.phone, "is_vip", isVip(a) ? "1" : "0", "idcard_status", idcardStatus(a),
                        "id_card", a.verified ? a.idCard : null, "id_name", a.verified ? a.idName : null, "server_id", "1"));
            }
            case "login/account/sendPhoneVerifyCode": {
                Account a = byKey(b);
                if (a == null) return err("0", "登录已失效");
                String phone = "1".equals(b.optString("type")) ? a.phone : b.optString("phone_number");
                if (phone == null) return err("0", "未绑定手机");
                if (phone.isEmpty()) return err("0", "手机号不能为空");
                sendCode(phone);
                return ok("验证码已发送", null);
            }
            case "login/account/verifyUserPhone": {
                Account a = byKey(b);
                if (a == null) return err("0", "登录已失效");
                if (a.phone == null) return err("0", "未绑定手机");
                if (!codeMatches(a.phone, b.optString("verify_code"))) return err("10", "验证码错误");
                a.phoneChecked = true;
                return ok("验证成功", null);
            }
            case "login/account/setPhoneNumber":
                return setPhone(b);
            case "login/account/changePasswordWithOld": {
                Account a = byKey(b);
                if (a == null) return err("0", "登录已失效");
                String password = b.optString("password");
                if (a.password == null || !a.password.equals(b.optString("password_old"))) return err("0", "原密码错误");
                if (!password.equals(b.optString("password_sure"))) return err("0", "两次输入的密码不一致");
                if (password.length() < 6) return err("0", "密码长度不能少于6位");
                a.password = password;
                return ok("修改成功", null);
            }
            case "login/message/getPopMsg": {
                String userId = b.optString("user_id");
                int unread = 0;
                JSONArray pop = new JSONArray();
                for (Note n : notes) {
                    if (!n.userId.equals(userId) || n.read) continue;
                    if (!n.popup) unread++;
                    else pop.put(obj("id", n.id, "title", n.title, "message", n.text, "open_way", n.webUrl == null ? 1 : 2, "web_url", n.webUrl));
                }
                return ok("", obj("num", unread, "pop", pop));
            }
            case "login/message/getUserMsg": {
                JSONArray list = new JSONArray();
                for (Note n : notes) {
                    if (n.popup || !n.userId.equals(b.optString("user_id"))) continue;
                    list.put(obj("id", n.id, "read_status", n.read ? 1 : 0, "title", n.title, "desc", summary(n.text), "type", "1",
                            "content", n.text, "create_time", n.time, "web_url", n.webUrl));
                }
                return ok("", list);
            }
            case "login/message/readPopMsg":
            case "login/message/readUserMsg":
                for (Note n : notes) {
                    if (String.valueOf(n.id).equals(b.optString("msg_id")) && n.popup == route.endsWith("readPopMsg")) {
                        n.read = true;
                        return ok("", null);
                    }
                }
                return err("0", "消息不存在");
            case "app/GameClientData/record":
            case "h5api/Player/updateRole":
                return ok("", b);
            case "h5api/Player/iosSdkCreateRole": {
                Account a = accounts.get(b.optString("user_id"));
                if (a == null) return err("0", "账号不存在");
                if (b.optString("role_id").isEmpty()) return err("0", "角色信息有误");
                StringBuilder signed = new StringBuilder();  // the game's role fields by name, then its secret
                for (String key : new String[] {"attach", "cur_channel", "game_id", "game_server", "nonce_str", "op_ip",
                        "op_time", "role_id", "role_name", "user_id"}) signed.append(key).append('=').append(b.optString(key)).append('&');
                if (!md5(signed + "secret=" + gameSecret).equalsIgnoreCase(b.optString("sign"))) return err("0", "签名错误");
                for (int i = 0; i < a.roles.length(); i++) {
                    if (b.optString("role_id").equals(a.roles.optJSONObject(i).optString("role_id"))) return err("0", "角色已存在");
                }
                a.roles.put(copy(b));
                return ok("创建成功", b);
            }
            case "app/AuthIdCard/auth": {
                Account a = accounts.get(b.optString("user_id"));
                if (a == null) return err("0", "账号不存在");
                String name = b.optString("name").trim(), idCard = b.optString("id_card");
                if (name.isEmpty() || !idCard.matches("\\d{17}[\\dX]")) return err("0", "身份证信息有误");
                a.verified = true;
                a.idCard = idCard;
                a.idName = name;
                return ok("实名认证成功", null);
            }
            case "app/Share/shareContent": {
                String game = b.optString("game_id");
                return with(ok("", null), "title", "一起来玩 " + game, "text", "我在玩游戏 " + game + "，快来一起玩吧！",
                        "title_url", APP + "/share?game_id=" + game, "share_image_url", APP + "/share/image.png?game_id=" + game);
            }
            case "app/game/gameDownload": {
                int page = Math.max(1, b.optInt("page", 1)), size = 10;
                JSONArray list = new JSONArray();
                for (int i = (page - 1) * size; i < Math.min(games.size(), page * size); i++) list.put(games.get(i));
                return ok("", list);
            }
            case "app/payOrder/getOrderStateById": {
                JSONObject order = orders.get(b.optString("order_id"));
                boolean paid = order != null && "1".equals(order.optString("status"));
                return ok("", obj("order_id", b.optString("order_id"), "status", paid ? "1" : "0",
                        "total_fee", order == null ? 0 : order.optInt("total_fee")));
            }
            case "kefu/index.php/Sdk/Client/sdkconnect":
                return ok("", obj("url", "http://kefu.sdktest.gamesdk.example/chat?user_id=" + b.optString("user_id")));
            case "app/InstallData/userInstall":
            case "ad/appClick/click":
            case "ad/promotion/convert_log":
                return ok("", null);
            default:
                return null;
        }
    }

    private MockResponse get(String route, HttpUrl url, RecordedRequest req) {
        JSONObject query = new JSONObject();
        for (String name : url.queryParameterNames()) put(query, name, url.queryParameter(name));
        record(route, query);
        if (route.equals("login/socket")) {
            String userId = query.optString("user_id");
            if (userId.isEmpty() || req.getHeader("Upgrade") == null) return new MockResponse().setResponseCode(400);
            return new MockResponse().withWebSocketUpgrade(socketListener(userId));
        }
        if (route.equals("app/download/update.apk")) {
            return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(new Buffer().write(downloadBytes));
        }
        return html("<h3>" + esc(url.host() + url.encodedPath()) + "</h3><p>" + esc(route) + "</p>");
    }

    // ---- accounts and logins ----

    private JSONObject accountLogin(JSONObject b) {
        String name = b.optString("user_name"), password = b.optString("user_password");
        if ("1".equals(b.optString("is_login"))) {
            Account a = find(name);
            if (a == null || a.password == null || !a.password.equals(password)) return err("0", "账号或密码错误");
            return loginReply(a, false);
        }
        boolean byPhone = "SJ".equals(b.optString("source"));
        if (byPhone && !codeMatches(name, b.optString("verify_code"))) return err("10", "验证码错误，请重新获取");
        if (name.isEmpty() || password.isEmpty()) return err("0", "账号或密码不能为空");
        if (find(name) != null) return err("0", "账号已存在");
        Account a = newAccount(name, password);
        a.source = byPhone ? "SJ" : "KD";
        if (byPhone) a.phone = name;
        return loginReply(a, true);
    }

    private JSONObject authLogin(JSONObject b) {
        String source = b.optString("source");
        String thirdId = b.optString("unionid").isEmpty() ? b.optString("openid") : b.optString("unionid");
        if (thirdId.isEmpty()) return err("0", "授权信息有误");
        Account a = null;
        for (Account each : accounts.values()) {
            if (thirdId.equals(each.thirdId) && source.equals(each.source)) a = each;
        }
        boolean created = a == null;
        if (created) {
            a = newAccount(source.toLowerCase(Locale.ROOT) + "_" + nextUserId, null);
            a.source = source;
            a.thirdId = thirdId;
            a.unionid = b.optString("unionid");
        }
        a.nickname = b.optString("nickname");
        a.headimgurl = b.optString("headimgurl");
        return loginReply(a, created);
    }

    private JSONObject setPhone(JSONObject b) {
        Account a = byKey(b);
        if (a == null) return err("0", "登录已失效");
        if ("1".equals(b.optString("isRemove"))) {
            if (!a.phoneChecked) return err("0", "请先验证原手机号");
            a.phone = null;
            a.phoneChecked = false;
            return ok("解绑成功", null);
        }
        String phone = b.optString("phone_number");
        if (!phone.matches("1\\d{10}")) return err("0", "手机号格式错误");
        if (!codeMatches(phone, b.optString("verify_code"))) return err("10", "验证码错误");
        Account owner = find(phone);
        if (owner != null && owner != a) return err("0", "该手机号已绑定其他账号");
        a.phone = phone;
        return ok("绑定成功", null);
    }

    private JSONObject loginReply(Account a, boolean created) {
        long now = System.currentTimeMillis() / 1000;
        String verifyTime = String.valueOf(now);
        sessions.put(hex(16), a.id);
        return ok("登录成功", obj("user_id", a.id, "user_name", a.name, "nickname", a.nickname, "headimgurl", a.headimgurl,
                "source", a.source, "unionid", a.unionid, "game_url", "", "timestamp", now, "is_register", created,
                "verifytime", verifyTime, "verifysign", md5(a.id + "|" + verifyTime + "|" + gameSecret).toUpperCase(),
                "idcard_status", idcardStatus(a), "idcard_force_verify", realNameForced ? "1" : "0", "reg_id", a.regId));
    }

    private Account newAccount(String name, String password) {
        Account a = new Account();
        a.id = String.valueOf(nextUserId++);
        a.name = name;
        a.password = password;
        a.regId = gameId + "-" + a.id + "-" + hex(4);
        accounts.put(a.id, a);
        return a;
    }

    /** The account with this name, bound phone or third-party id. */
    private Account find(String name) {
        if (name == null || name.isEmpty()) return null;
        for (Account a : accounts.values()) {
            if (name.equals(a.name) || name.equals(a.phone) || name.equals(a.thirdId)) return a;
        }
        return null;
    }

    private Account byKey(JSONObject b) {
        String userId = sessions.get(b.optString("user_key"));
        return userId == null ? null : accounts.get(userId);
    }

    private String sessionOf(Account a) {
        String key = null;
        for (Map.Entry<String, String> e : sessions.entrySet()) {
            if (e.getValue().equals(a.id)) key = e.getKey();
        }
        if (key == null) sessions.put(key = hex(16), a.id);
        return key;
    }

    /**
     * sendCode only stores a random six-digit code for tests to read through smsCode, unlike the
     * real backend, which texts the code to the phone. Here a code never expires and is not used
     * up, so it keeps matching until a new code is sent to the same phone.
     */
    private void sendCode(String phone) { smsCodes.put(phone, String.format("%06d", random.nextInt(1000000))); }

    private boolean codeMatches(String phone, String code) {
        String sent = smsCodes.get(phone);
        return sent != null && sent.equals(code);
    }

    private String idcardStatus(Account a) { return a.verified ? "3" : realNameRequired ? "1" : "0"; }

    private boolean isVip(Account a) {
        for (JSONObject order : orders.values()) {
            if (a.id.equals(order.optString("user_id")) && "1".equals(order.optString("status"))) return true;
        }
        return false;
    }

    // ---- cashier page and socket ----

    private MockResponse cashier(JSONObject order) {
        String id = createOrder(order);
        JSONObject kept = orders.get(id);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000), nonce = hex(8);
        JSONObject wx = obj("appid", appSetting.optString("wx_appid"), "partnerid", "1900000001", "prepayid", "wx" + id,
                "noncestr", nonce, "timestamp", timestamp, "package", "Sign=WXPay",
                "sign", md5("wx" + id + nonce + timestamp + gameSecret).toUpperCase());
        return html("<h3>收银台</h3><p>订单 " + esc(id) + "</p><p>" + esc(order.optString("body", order.optString("subject")))
                + "</p><p>金额 " + kept.optInt("total_fee") / 100.0 + " 元</p>"
                + "<button id=\"wx\" onclick=\"payWx()\">微信支付</button>"
                + "<button id=\"ali\" onclick=\"payAli()\">支付宝支付</button>"
                + "<button id=\"cancel\" onclick=\"cancelPay()\">取消</button>"
                + "<script>var orderId = " + JSONObject.quote(id) + "; var order = " + kept + "; var wx = " + wx + ";\n"
                + "function payWx() { GZYXPay.payWx(orderId, JSON.stringify(wx)); }\n"
                + "function payAli() { GZYXPay.openPayer(orderId, " + JSONObject.quote("alipays://platformapi/startapp?order=" + id) + "); }\n"
                + "function cancelPay() { GZYXPay.payResult(-1, JSON.stringify(order)); }</script>");
    }

    private WebSocketListener socketListener(final String userId) {
        return new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                synchronized (GameBackend.this) {
                    sockets.computeIfAbsent(userId, k -> new ArrayList<>()).add(ws);
                }
            }

            @Override public void onMessage(WebSocket ws, String text) {
                synchronized (GameBackend.this) {
                    record("login/socket/frames", obj("user_id", userId, "text", text));
                }
            }

            @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(code, null); drop(ws); }

            @Override public void onClosed(WebSocket ws, int code, String reason) { drop(ws); }

            @Override public void onFailure(WebSocket ws, Throwable t, Response response) { drop(ws); }

            private void drop(WebSocket ws) {
                synchronized (GameBackend.this) {
                    List<WebSocket> open = sockets.get(userId);
                    if (open != null) open.remove(ws);
                }
            }
        };
    }

    // ---- helpers ----

    private void record(String route, JSONObject body) { recorded.computeIfAbsent(route, k -> new ArrayList<>()).add(body); }

    /** A JSON object, a form body, or empty; null when it is none of these. */
    private static JSONObject parseBody(String text) {
        String t = text.trim();
        try {
            if (t.isEmpty()) return new JSONObject();
            if (t.startsWith("{")) return new JSONObject(t);
            JSONObject form = new JSONObject();
            for (String pair : t.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) return null;
                form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
            return form;
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    private static JSONObject ok(String msg, Object data) { return obj("res_code", "1", "err_msg", msg, "data", data); }

    private static JSONObject err(String code, String msg) { return obj("res_code", code, "err_msg", msg); }

    private static MockResponse reply(JSONObject json) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString());
    }

    private static MockResponse html(String content) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>sdktest</title></head><body>"
                        + content + "</body></html>");
    }

    /** A JSON object from key/value pairs; a null value leaves its key out. */
    private static JSONObject obj(Object... keysAndValues) { return with(new JSONObject(), keysAndValues); }

    private static JSONObject with(JSONObject o, Object... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        JSONObject c = new JSONObject();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(c, key, o.opt(key));
        }
        return c;
    }

    private static String summary(String html) {
        String plain = html == null ? "" : html.replaceAll("<[^>]*>", "").trim();
        return plain.length() > 30 ? plain.substring(0, 30) + "…" : plain;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
