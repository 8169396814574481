// Stand-in for the Mars backend: a small local HTTP server (JDK com.sun.net.httpserver, 127.0.0.1 only) that
// answers the SDK's Mars service (one POST endpoint, body p/e, XXTEA + base64url, see Crypto), the DSS
// upload/download hosts and the web pages the SDK opens. All state lives in memory and is computed from the
// requests: accounts per device, player id + password, sessions and pass keys, bind lists, SNS uids, orders,
// phone/mail verify codes (printed to this log instead of being sent), uploads. Nothing here talks to the
// outside world. Run: java -cp <classes>:<android-all or org.json jar> standin.MarsBackend [port] [key]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Requests to the three service paths are deciphered with Crypto, parsed as JSON and handled one
 * at a time under this instance's lock. Each is dispatched by cmd and action to a handler that
 * adds entries to a Reply, whose SVRCB object is enciphered back; a handler that throws a
 * RuntimeException is answered with a single error entry instead. Cmds after login find their
 * Session by the session id and pass key that cmd 44 issued, and otherwise answer NOT_LOGIN. Bind
 * and unbind keep each account's binds and the bySns index in step. Upload, download and page
 * handlers take the same lock, and uploads must carry the account's current DSS key.
 */
public final class MarsBackend {
    /** The `e` field every request carries (string resource Mars_ProtoString). */
    public static final String PROTO_STRING = "1";
    public static final String DEFAULT_KEY = "mars-standin-key";

    // status codes (MarsNetworkAgent.STATUS_*)
    static final int OK = 0, CHECK_PASSWORD_FAIL = 2, PARAM_ERROR = 4, AUTH_FAIL = 5;
    static final int NOT_LOGIN = 41009, ALREADY_BIND = 36003, UNKNOWN_BIND_OPTION = 36004, ALREADY_BIND_OTHER = 36007,
            UNBIND_UID_NOT_MATCH = 36009, NOT_BIND = 36010, ACCOUNT_HAS_OTHER_SNS = 36011;
    static final int UNKNOWN_ACTION = 67001, GET_ITEM_INFO_FAIL = 67003, ORDER_NOT_FOUND = 67009,
            PRODUCT_NOT_MATCH = 67011, BUYER_NOT_MATCH = 67012, CHECK_SIGNATURE_FAIL = 67017, ALREADY_OFFERED = 67018;
    static final int PASSWORD_FORMAT_INVALID = 71001, PASSWORD_NOT_MATCH = 71002, PASSWORD_EMPTY = 71003,
            PLAYER_ID_NOT_EXISTS = 71004;

    static final int CODE_TTL = 300, PASS_TTL = 1800, MAX_SENDS_PER_DAY = 5, FAILS_PER_LOCK = 5, LOCK_SECONDS = 1800,
            FAILS_FOR_LOCK_FOREVER = 20;

    /** Products the stand-in store sells (numeric: the SDK sends them as integer item ids). */
    static final String[] PRODUCTS = {"1001", "1002", "1003", "1004", "1005"};
    static final String[] SUBSCRIPTIONS = {"2001"};
    /** Play Points rewards: redeemed in the Play Store (no game order), each grants the product its name starts with. */
    static final String[] REWARDS = {"1001.rew"};

    private final HttpServer server;
    private final String key;
    private final SecureRandom random = new SecureRandom();
    private final long startedAt = now();

    // ---- state ----
    static final class Account {
        String accountId, playerId, password, nickname = "";
        int pwdVersion = 1, level = 1;
        boolean isNew = true;
        final java.util.Set<String> devices = new java.util.HashSet<>();
        final Map<String, String> binds = new LinkedHashMap<>();
        final Map<String, JSONObject> profiles = new HashMap<>();  // bind key -> {uid, displayName, photoURL}
        final Verify phone = new Verify(), mail = new Verify();
        String dssKey;
        final Map<String, String> hosts = new LinkedHashMap<>();   // real-time voice host -> committed info
    }

    static final class Session {
        Account account;
        String token, session, passKey, deviceId;
    }

    /** Verification state of one account for one channel (phone or mail). */
    static final class Verify {
        String bound = "", pending = "", code = "";
        long codeExpiry, passUntil, lockedUntil, day;
        int failCount, failHistory, sendsToday;
        boolean lockForever;
    }

    static final class Order {
        String ujOrderId, productId, designId, serverId, characterId, characterName, extra, country, paySource,
                googleOrderId = "";
        Account buyer;
        String state = "created"; // created -> paid (verified) -> consumed (completed)
    }

    static final class MailAccount {
        String mail, password;
        Account account;
    }

    private final Map<String, Account> byDevice = new HashMap<>();      // guest account of a device
    private final Map<String, Account> byAccountId = new HashMap<>();
    private final Map<String, Account> byPlayerId = new HashMap<>();
    private final Map<String, Account> bySns = new HashMap<>();         // "_FB_:uid" -> account
    private final Map<String, Account> byPhone = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, MailAccount> mailAccounts = new HashMap<>();
    private final Map<String, String> mailLoginOk = new HashMap<>();    // deviceId -> mail account that logged in
    private final Map<String, String> captchas = new HashMap<>();       // deviceId -> code to type back
    private final Map<String, Verify> phoneLogins = new HashMap<>();    // "deviceId|phone" -> code state
    private final Map<String, String> webTokens = new HashMap<>();      // web billing token -> player id
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();   // download key -> bytes
    private int nextPlayer = 100000001, nextOrder = 1, nextUpload = 1;
    /** The settings' area-code switch: on, the SDK asks for this server's area-code list (83). */
    public volatile boolean areaCodeHotFix;

    private MarsBackend(int port, String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mars", ex -> service(ex, "mars"));
        server.createContext("/webapi/game", ex -> service(ex, "game"));
        server.createContext("/webapi/api", ex -> service(ex, "api"));
        server.createContext("/dss/upload", ex -> upload(ex, "voice"));
        server.createContext("/webapi/image/personal", ex -> upload(ex, "personal"));
        server.createContext("/webapi/image/message", ex -> upload(ex, "message"));
        server.createContext("/dss/download", this::download);
        server.createContext("/webapi", ex -> send(ex, 404, "text/plain", "not here".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/siwa", ex -> page(ex, "Sign in with Apple (stand-in)", siwaBody()));
        server.createContext("/fb/login", ex -> page(ex, "Facebook login (stand-in)", "<p>Facebook web login is not served here.</p>"));
        server.createContext("/fb/receive", ex -> page(ex, "Facebook login (stand-in)", "<p>Received.</p>"));
        server.createContext("/pages/", this::pages);
        server.createContext("/twitter/", new TwitterStandIn());
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
    }

    public static MarsBackend start(int port, String key) throws IOException {
        MarsBackend b = new MarsBackend(port, key);
        b.server.start();
        log("listening on http://127.0.0.1:" + b.port() + "/mars");
        return b;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18480, args.length > 1 ? args[1] : DEFAULT_KEY);
    }

    // ---- Mars service ----

    /** One reply: SVRCB entries in order, keyed "0", "1", ...; main is the entry answering the request. */
    static final class Reply {
        final JSONObject svrcb = new JSONObject();
        JSONObject main;
        String note = "";

        JSONObject add(int reply) {
            JSONObject e = new JSONObject();
            put(e, "reply", reply);
            put(svrcb, String.valueOf(svrcb.length()), e);
            return e;
        }

        JSONObject main(int reply, int status) {
            main = add(reply);
            put(main, "status", String.valueOf(status));
            return main;
        }
    }

    /** The Mars, Game and Api agents: one POST endpoint each, body p/e, reply {"SVRCB":{...}} enciphered. */
    private void service(HttpExchange ex, String agent) throws IOException {
        Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        String plain = form.containsKey("p") ? Crypto.decrypt(form.get("p"), key) : null;
        JSONObject q;
        try {
            q = plain == null ? null : new JSONObject(plain);
        } catch (JSONException e) {
            q = null;
        }
        if (!"POST".equals(ex.getRequestMethod()) || q == null || !PROTO_STRING.equals(form.get("e"))) {
            log("POST " + ex.getRequestURI().getPath() + " rejected: " + (q == null ? "body does not decrypt to JSON with this key" : "e=" + form.get("e")));
            send(ex, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int cmd = q.optInt("cmd", -1);
        Reply r = new Reply();
        synchronized (this) {
            try {
                if (agent.equals("mars")) {
                    handle(cmd, q, r, "http://" + ex.getRequestHeaders().getFirst("Host"));
                } else if (agent.equals("game")) {
                    game(cmd, q, r);
                } else {
                    additional(cmd, q, r);
                }
            } catch (RuntimeException e) {
                r = new Reply();
                error(r, PARAM_ERROR, "server error: " + e);
            }
        }
        JSONObject body = new JSONObject();
        put(body, "SVRCB", r.svrcb);
        log((agent.equals("mars") ? "" : agent + " ") + "cmd=" + cmd + " action=" + q.optString("action", "-") + " status="
                + (r.main != null ? r.main.optString("status", "0") + " reply=" + r.main.optInt("reply") : "-")
                + (r.main != null && r.main.has("code") ? " code=" + r.main.optString("code") : "")
                + " entries=" + r.svrcb.length() + (r.note.isEmpty() ? "" : " " + r.note));
        send(ex, 200, "text/plain; charset=utf-8", Crypto.encrypt(body.toString(), key).getBytes(StandardCharsets.UTF_8));
    }

    private void handle(int cmd, JSONObject q, Reply r, String base) {
        int action = q.optInt("action", 0);
        switch (cmd) {
            case 11: settings(q, r, base); return;
            case 44: hashedLogin(q, r); return;
            case 30: r.note = "errlog type=" + q.optInt("l2s_type") + " log=" + q.optString("l2s_log"); return;
            case 101: nickname(q, r); return;
            case 38: unbind(q, r); return;
            case 88: phoneStatus(q, r); return;
            case 90: if (action == 1) phoneSend(q, r, 91, true); else phoneVerify(q, r, 91, true); return;
            case 92: if (action == 1) phoneSend(q, r, 93, false); else phoneVerify(q, r, 93, false); return;
            case 94: dssKey(q, r); return;
            case 109: if (action == 1) robotCheck(q, r); else if (action == 2) phoneLoginSend(q, r); else phoneLoginConfirm(q, r); return;
            case 41: login(q, r, action); return;
            case 36: bindPlatform(q, q.optString("deviceId"), q.optInt("platform", -1), q.optInt("bindMode", -1), q.optString("uid"), r, 37); return;
            case 71: modifyPassword(q, q.optString("ujpassword"), q.optString("newujpassword"), r, 72); return;
            case 122: mailStatus(q, r, 1221); return;
            case 121: if (action == 1) mailSend(q, q.optString("email"), r, 1211); else mailBind(q, q.optString("verifyCode"), r, 1211); return;
            case 81: mailCreate(q.optString("session"), q.optString("mobilemailaccount"), q.optString("mobilemailpassword"), r, 811); return;
            case 125: hostInfo(q, r, action); return;
            case 107: userRule(q, r, base); return;
            case 123: r.main = r.add(1231); put(r.main, "areaCode", areaCodes()); return;
            case 82: mailLogin(q, r); return;
            case 83: mailForgot(q, r); return;
            case 84: mailModify(q, r); return;
            case 86: billingToken(q, r, base); return;
            case 57: storeInit(q, r); return;
            case 67: legacyOrder(q, r, action); return;
            case 113: order(q, r, action, 1131); return;
            case 124: order(q, r, action, 1241); return;
            case 115: if (action == 1) orderStates(q, r); else orderClaim(q, r); return;
            default: additional(cmd, q, r);
        }
    }

    // ---- settings ----

    private void settings(JSONObject q, Reply r, String base) {
        JSONObject e = r.main(12, OK);
        JSONObject s = new JSONObject();
        put(s, "TermsOfServices", 1);
        put(s, "PrivacyPolicy", 1);
        put(s, "AgreementCountDown", 5);
        put(s, "FanPageURL", base + "/pages/fanpage.html");
        put(s, "NewsURL", base + "/pages/news.html");
        put(s, "FaqURL", base + "/pages/faq.html");
        put(s, "MailVerifyCodeReSendTime", 60);
        put(e, "setting", s);
        // names as UjTools.UISwitchStringToInt maps them: menu = user center (111), management = account management (121)
        put(e, "menu", names("BindPlatform", "AccountManagement", "News", "FanPage", "CustomService", "FAQ"));
        put(e, "platform", names("GooglePlay", "Facebook", "Twitter", "Apple", "OneClick", "Telephone", "MobileMail"));
        put(e, "management", names("ChangePassword", "TelephoneVerify", "EmailVerify", "ChangeAccount"));
        JSONObject fan = new JSONObject();
        put(fan, "FacebookFanPage", base + "/pages/fanpage.html");
        put(e, "fanpages", fan);
        put(e, "version", startedAt);
        JSONObject tw = new JSONObject();
        put(tw, "apiKey", "standin-api-key");
        put(tw, "apiKeySecret", "standin-api-secret");
        put(tw, "accessToken", "standin-access-token");
        put(tw, "accessTokenSecret", "standin-access-secret");
        put(e, "twitterSettings", tw);
        put(e, "areaCodeHotFix", areaCodeHotFix ? "1" : "0");
        r.note = "device=" + q.optString("session") + " lang=" + q.optString("language_code");
    }

    private static JSONObject names(String... values) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < values.length; i++) {
            put(o, String.valueOf(i), values[i]);
        }
        return o;
    }

    private static JSONObject areaCodes() {
        JSONObject o = new JSONObject();
        put(o, "Taiwan", "+886");
        put(o, "Hong Kong", "+852");
        put(o, "Japan", "+81");
        put(o, "Korea", "+82");
        put(o, "United States", "+1");
        return o;
    }

    // ---- accounts and login ----

    private Account newAccount() {
        Account a = new Account();
        do {
            a.accountId = hex(16);
        } while (byAccountId.containsKey(a.accountId));
        a.playerId = String.valueOf(nextPlayer++);
        a.password = password();
        a.dssKey = hex(16);
        byAccountId.put(a.accountId, a);
        byPlayerId.put(a.playerId, a);
        log("new account " + a.accountId + " player " + a.playerId + " password " + a.password);
        return a;
    }

    /** Login data as TelephoneLoginConfirm reads it: 0 account id, 1 player id, 2 new flag, 3 password, 4 pwd version. */
    private static JSONObject loginData(Account a, boolean created) {
        JSONObject d = new JSONObject();
        put(d, "0", a.accountId);
        put(d, "1", a.playerId);
        put(d, "2", created ? "1" : "0");
        put(d, "3", a.password);
        put(d, "4", String.valueOf(a.pwdVersion));
        return d;
    }

    private void hashedLogin(JSONObject q, Reply r) {
        Account a = byAccountId.get(q.optString("0"));
        if (a == null || !a.playerId.equals(q.optString("1"))) {
            error(r, AUTH_FAIL, "account not found");
            return;
        }
        if (!String.valueOf(a.pwdVersion).equals(q.optString("pwd_version"))) {
            error(r, CHECK_PASSWORD_FAIL, "password changed, log in again");
            return;
        }
        Session s = new Session();
        s.account = a;
        s.deviceId = q.optString("session");
        s.token = hex(16);
        s.session = hex(16);
        s.passKey = hex(8);
        sessions.put(s.session, s);
        r.main = r.add(47);
        put(r.main, "0", s.token);
        put(r.main, "1", s.session);
        put(r.main, "2", s.passKey);
        put(r.main, "3", new JSONObject(a.binds).toString());
        put(r.main, "4", String.valueOf(a.level));
        put(r.main, "5", a.dssKey);
        put(r.main, "6", a.isNew ? "1" : "0");
        a.isNew = false;
        a.devices.add(s.deviceId);
        JSONObject snsData = new JSONObject();
        for (String k : new String[] {"_FB_", "_GO_", "_TW_"}) {
            if (a.profiles.containsKey(k)) {
                put(snsData, k, a.profiles.get(k));
            }
        }
        if (snsData.length() > 0) {
            put(r.add(74), "bindSnsData", snsData);
        }
        r.note = "player=" + a.playerId + " session=" + s.session;
    }

    /** Cmds before login carry the device id as session; the rest need a session issued by 44. */
    private Session session(JSONObject q, Reply r, int reply) {
        Session s = sessions.get(q.optString("session"));
        JSONArray keys = q.optJSONArray("keys");
        boolean keyOk = s != null && (s.passKey.equals(q.optString("keys"))
                || (keys != null && s.passKey.equals(keys.optString(keys.length() - 1))));
        if (s == null || !keyOk) {
            r.main(reply, NOT_LOGIN);
            r.note = s == null ? "no such session" : "pass key mismatch";
            return null;
        }
        return s;
    }

    private void error(Reply r, int status, String text) {
        JSONObject e = r.add(56);
        r.main = e;
        put(e, "status", String.valueOf(status));
        put(e, "error", text);
        r.note = text;
    }

    /** 41: a1/a2 one-click, a3 player id, a4/a5 platform; all answer 42 with the login data block. */
    private void login(JSONObject q, Reply r, int action) {
        String device = q.optString("deviceId", q.optString("session"));
        if (device.isEmpty()) {
            device = q.optString("session");
        }
        if (action == 1 || action == 2) {
            oneClick(device, r, 42);
        } else if (action == 3) {
            loginPlatform(device, 0, q.optString("playerId"), r, 42);
        } else if (action == 4 || action == 5) {
            loginPlatform(device, q.optInt("platform", -1), q.optString("uid"), r, 42);
        } else {
            r.main(42, PARAM_ERROR);
        }
    }

    /** Guest one-click login: the device's guest account, created with a generated password on first use. */
    private void oneClick(String device, Reply r, int reply) {
        Account a = byDevice.get(device);
        boolean created = a == null;
        if (created) {
            a = newAccount();
            byDevice.put(device, a);
        }
        a.devices.add(device);
        put(r.main(reply, OK), "data", loginData(a, created));
        r.note = "device " + device + " -> player " + a.playerId + (created ? " (new)" : "");
    }

    /**
     * {uid, displayName, photoURL} from what the SDK sends as uid: Facebook, Google, Twitter "token,id,name,photoUrl";
     * Apple's sign-in page (/siwa) "siwa-<user>"; mobile mail "gameAccount,mail"; others the uid itself.
     */
    static String[] sns(int agent, String raw) {
        if (agent == 23 && raw.startsWith("siwa-")) {
            return new String[] {raw.substring(5), "", ""};
        }
        if (agent == 19) {
            return new String[] {raw.substring(raw.indexOf(',') + 1).trim().toLowerCase(), "", ""};
        }
        String[] f = raw.split(",", 4);
        if ((agent == 1 || agent == 16 || agent == 3 || agent == 6) && f.length == 4) {
            return new String[] {f[1].isEmpty() ? f[0] : f[1], f[2], f[3]};
        }
        return new String[] {raw, "", ""};
    }

    /**
     * Login by platform: 13 = "playerId,password", 0 = player id of an account this device logged into before,
     * 19 = a mobile-mail account that just passed cmd 82 on this device, any other = SNS uid (a new account on
     * first sight, bound to it).
     */
    private void loginPlatform(String device, int agent, String uid, Reply r, int reply) {
        Account a;
        boolean created = false;
        if (agent == 13) {
            int comma = uid.indexOf(',');
            a = byPlayerId.get(comma < 0 ? uid : uid.substring(0, comma).trim());
            String pw = comma < 0 ? "" : uid.substring(comma + 1);
            int st = a == null ? PLAYER_ID_NOT_EXISTS : pw.isEmpty() ? PASSWORD_EMPTY : !a.password.equals(pw) ? PASSWORD_NOT_MATCH : OK;
            if (st != OK) {
                r.main(reply, st);
                return;
            }
        } else if (agent == 0) {
            a = byPlayerId.get(uid);
            if (a == null || !a.devices.contains(device)) {
                r.main(reply, a == null ? PLAYER_ID_NOT_EXISTS : AUTH_FAIL);
                return;
            }
        } else {
            String[] f = sns(agent, uid);
            String key = bindKey(agent), id = f[0];
            if (key == null || id.isEmpty()) {
                r.main(reply, PARAM_ERROR);
                return;
            }
            MailAccount m = agent == 19 ? mailAccounts.get(id) : null;
            if (agent == 19 && (m == null || !id.equals(mailLoginOk.get(device)))) {
                r.main(reply, AUTH_FAIL);
                return;
            }
            a = bySns.get(key + ":" + id);
            if (a == null) {
                a = newAccount();
                created = true;
                bind(a, key, f);
            }
            if (m != null) {
                m.account = a;
                mailLoginOk.remove(device);
            }
        }
        a.devices.add(device);
        put(r.main(reply, OK), "data", loginData(a, created));
        r.note = "agent " + agent + " -> player " + a.playerId + (created ? " (new)" : "");
    }

    private void bind(Account a, String key, String[] f) {
        a.binds.put(key, f[0]);
        bySns.put(key + ":" + f[0], a);
        JSONObject p = new JSONObject();
        put(p, "uid", f[0]);
        put(p, "displayName", f[1]);
        put(p, "photoURL", f[2]);
        a.profiles.put(key, p);
    }

    /**
     * Bind a platform to the logged-in account. Mode 0 refuses a uid bound elsewhere, 1 keeps it where it is and
     * answers the owner's ids (the client switches to that account), 2 moves it to this account.
     */
    private void bindPlatform(JSONObject q, String device, int agent, int mode, String uid, Reply r, int reply) {
        Session s = session(q, r, reply);
        if (s == null) {
            return;
        }
        Account a = s.account;
        String[] f = sns(agent, uid);
        String key = bindKey(agent), id = f[0];
        if (key == null || id.isEmpty()) {
            r.main(reply, 36001);
            return;
        }
        if (mode < 0 || mode > 2) {
            r.main(reply, UNKNOWN_BIND_OPTION);
            return;
        }
        MailAccount m = agent == 19 ? mailAccounts.get(id) : null;
        if (agent == 19 && (m == null || !id.equals(mailLoginOk.get(device)))) {
            r.main(reply, AUTH_FAIL);
            return;
        }
        Account owner = bySns.get(key + ":" + id);
        if (owner == a) {
            r.main(reply, ALREADY_BIND);
            return;
        }
        if (a.binds.containsKey(key)) {
            r.main(reply, ACCOUNT_HAS_OTHER_SNS);
            return;
        }
        Account result = a;
        if (owner != null && mode == 0) {
            r.main(reply, ALREADY_BIND_OTHER);
            return;
        } else if (owner != null && mode == 1) {
            result = owner;
        } else {
            if (owner != null) {
                owner.binds.remove(key);
                owner.profiles.remove(key);
            }
            bind(a, key, f);
            if (m != null) {
                m.account = a;
            }
        }
        mailLoginOk.remove(device);
        JSONObject e = r.main(reply, OK);
        put(e, "0", result.accountId);
        put(e, "1", result.playerId);
        put(e, "2", agent);
        put(e, "3", new JSONObject(result.binds).toString());
        put(e, "4", String.valueOf(result.pwdVersion));
        r.note = "bind " + key + " " + id + " mode " + mode + " -> player " + result.playerId;
    }

    /**
     * Password change of the logged-in account. ujpassword is the old password (LoginMgr.ModifyMarsPassword) or the
     * new one again (ChangePasswordFrame sends new + confirm), so it must be one of the two (protocol.md, id 14). The
     * SDK does not learn a new password version here, so the version stays.
     */
    private void modifyPassword(JSONObject q, String oldPw, String newPw, Reply r, int reply) {
        Session s = session(q, r, reply);
        if (s == null) {
            return;
        }
        Account a = s.account;
        int st = !a.password.equals(oldPw) && !newPw.equals(oldPw) ? PASSWORD_NOT_MATCH
                : !validPassword(newPw) ? PASSWORD_FORMAT_INVALID : OK;
        if (st != OK) {
            r.main(reply, st);
            return;
        }
        a.password = newPw;
        r.main(reply, OK);
        r.note = "player " + a.playerId + " password changed";
    }

    private void nickname(JSONObject q, Reply r) {
        Session s = session(q, r, 102);
        if (s == null) {
            return;
        }
        String name = q.optString("nickname").trim();
        if (name.isEmpty() || name.length() > 32) {
            r.main(102, PARAM_ERROR);
            return;
        }
        s.account.nickname = name;
        r.main(102, OK);
    }

    static String bindKey(int agent) {
        switch (agent) {
            case 1: case 16: return "_FB_";
            case 3: return "_GO_";
            case 6: return "_TW_";
            case 12: return "_XIAOMI_";
            case 19: return "_UJ_MM_";
            case 22: case 26: return "_DMM_";
            case 23: return "_APPLE_";
            default: return null;
        }
    }

    private void unbind(JSONObject q, Reply r) {
        Session s = session(q, r, 39);
        if (s == null) {
            return;
        }
        // LoginMgr sends {platform, uid}; PlatformUnbind joins them "p0,p1". The uid may itself hold commas.
        String data = q.optString("data");
        int comma = data.indexOf(',');
        String first = comma < 0 ? data : data.substring(0, comma), rest = comma < 0 ? "" : data.substring(comma + 1);
        int agent = toInt(first, -1);
        String raw = rest;
        if (agent < 0 && data.lastIndexOf(',') >= 0) {
            agent = toInt(data.substring(data.lastIndexOf(',') + 1), -1);
            raw = data.substring(0, data.lastIndexOf(','));
        }
        String uid = raw.isEmpty() ? "" : sns(agent, raw)[0];
        Account a = s.account;
        String k = bindKey(agent);
        if (k == null) {
            r.main(39, PARAM_ERROR);
            return;
        }
        if (!a.binds.containsKey(k)) {
            r.main(39, NOT_BIND);
            return;
        }
        String bound = a.binds.get(k);
        if (!uid.isEmpty() && !uid.equals(bound)) {
            r.main(39, UNBIND_UID_NOT_MATCH);
            return;
        }
        a.binds.remove(k);
        a.profiles.remove(k);
        bySns.remove(k + ":" + bound);
        if (k.equals("_UJ_MM_") && mailAccounts.containsKey(bound)) {
            mailAccounts.get(bound).account = null;
        }
        JSONObject e = r.main(39, OK);
        put(e, "0", a.accountId);
        put(e, "1", a.playerId);
        put(e, "2", agent);
        put(e, "3", 0);
        put(e, "5", new JSONObject(a.binds).toString());
        r.note = "unbound " + k + " " + bound + " from " + a.playerId;
    }

    // ---- phone verification (88-93) ----

    private Verify fresh(Verify v) {
        long day = now() / 86400;
        if (v.day != day) {
            v.day = day;
            v.sendsToday = 0;
        }
        return v;
    }

    private static JSONObject status(JSONObject e, Verify v, boolean phone) {
        long n = now();
        if (!e.has("status")) {
            put(e, "status", "0");
        }
        put(e, "bind", v.bound.isEmpty() ? "0" : "1");
        put(e, "bindFailCount", String.valueOf(v.failCount));
        put(e, "bindFailTime", String.valueOf(Math.max(0, v.lockedUntil - n)));
        put(e, "bindFailHistory", String.valueOf(v.failHistory));
        put(e, "verifyCodeExpiryTime", String.valueOf(v.code.isEmpty() ? 0 : Math.max(0, v.codeExpiry - n)));
        put(e, "dailyLock", v.sendsToday >= MAX_SENDS_PER_DAY ? "1" : "0");
        put(e, "lockForever", v.lockForever ? "1" : "0");
        if (phone) {
            put(e, "passTime", String.valueOf(Math.max(0, v.passUntil - n)));
            put(e, "boundPhoneNumber", v.bound);
        } else {
            put(e, "bindMail", v.bound);
        }
        return e;
    }

    private void phoneStatus(JSONObject q, Reply r) {
        Session s = session(q, r, 89);
        if (s != null) {
            r.main = status(r.main(89, OK), fresh(s.account.phone), true);
        }
    }

    private boolean locked(Verify v) {
        return v.lockForever || v.lockedUntil > now() || v.sendsToday >= MAX_SENDS_PER_DAY;
    }

    /** 90 a1 (start binding a new number) and 92 a1 (code to the bound number). */
    private void phoneSend(JSONObject q, Reply r, int reply, boolean bind) {
        Session s = session(q, r, reply);
        if (s == null) {
            return;
        }
        Verify v = fresh(s.account.phone);
        String number = bind ? q.optString("telephoneNumber").trim() : v.bound;
        if (locked(v)) {
            r.main(reply, 1);
        } else if (number.isEmpty()) {
            r.main(reply, PARAM_ERROR);
        } else if (bind && byPhone.containsKey(number) && byPhone.get(number) != s.account) {
            r.main(reply, 2);
        } else {
            v.pending = number;
            v.code = digits(6);
            v.codeExpiry = now() + CODE_TTL;
            v.sendsToday++;
            log("SMS to " + number + " (player " + s.account.playerId + "): verify code " + v.code);
            put(r.main(reply, OK), "verifyCodeExpiryTime", String.valueOf(CODE_TTL));
        }
        status(r.add(89), v, true);
    }

    /** 90 a2 (bind the pending number) and 92 a2 (pass check on the bound number). */
    private void phoneVerify(JSONObject q, Reply r, int reply, boolean bind) {
        Session s = session(q, r, reply);
        if (s == null) {
            return;
        }
        Verify v = fresh(s.account.phone);
        int st = check(v, q.optString("verifyCode"));
        if (st == OK) {
            if (bind) {
                byPhone.remove(v.bound);
                v.bound = v.pending;
                byPhone.put(v.bound, s.account);
            }
            v.passUntil = now() + PASS_TTL;
            put(r.main(reply, OK), "passTime", String.valueOf(PASS_TTL));
        } else {
            r.main(reply, st);
        }
        status(r.add(89), v, true);
    }

    /** Checks a code against the state and counts failures: 2 no/expired code, 3 wrong code, 1 locked. */
    private int check(Verify v, String code) {
        if (v.lockForever || v.lockedUntil > now()) {
            return 1;
        }
        if (v.code.isEmpty() || v.codeExpiry <= now()) {
            v.code = "";
            return 2;
        }
        if (!v.code.equals(code.trim())) {
            v.failCount++;
            v.failHistory++;
            if (v.failCount >= FAILS_PER_LOCK) {
                v.failCount = 0;
                v.lockedUntil = now() + LOCK_SECONDS;
                v.code = "";
            }
            v.lockForever = v.failHistory >= FAILS_FOR_LOCK_FOREVER;
            return 3;
        }
        v.code = "";
        v.failCount = 0;
        return OK;
    }

    // ---- phone login (109) ----

    private void robotCheck(JSONObject q, Reply r) {
        String code = digits(4);
        captchas.put(q.optString("session"), code);
        put(r.main(110, OK), "iAmNotARobot", code);
    }

    private void phoneLoginSend(JSONObject q, Reply r) {
        String device = q.optString("session"), phone = q.optString("telephoneNumber").trim();
        String c = captchas.get(device);
        if (phone.isEmpty() || c == null || !c.equals(q.optString("verifyCode").trim())) {
            r.main(110, 1);
            r.note = "captcha answer wrong or missing";
            return;
        }
        Verify v = fresh(phoneLogins.computeIfAbsent(device + "|" + phone, k -> new Verify()));
        if (v.sendsToday >= MAX_SENDS_PER_DAY) {
            r.main(110, 4);
            return;
        }
        captchas.remove(device);
        v.code = digits(6);
        v.codeExpiry = now() + CODE_TTL;
        v.sendsToday++;
        log("SMS to " + phone + " (login, device " + device + "): verify code " + v.code);
        JSONObject e = r.main(110, OK);
        put(e, "expiry", String.valueOf(CODE_TTL));
        put(e, "messageCount", String.valueOf(v.sendsToday));
    }

    private void phoneLoginConfirm(JSONObject q, Reply r) {
        String device = q.optString("session"), phone = q.optString("telephoneNumber").trim();
        Verify v = phoneLogins.get(device + "|" + phone);
        int st = v == null ? 2 : check(v, q.optString("verifyCode"));
        if (st != OK) {
            r.main(110, st);
            return;
        }
        Account a = byPhone.get(phone);
        boolean created = a == null;
        if (created) {
            a = newAccount();
            a.phone.bound = phone;
            byPhone.put(phone, a);
        }
        put(r.main(110, OK), "data", loginData(a, created));
        r.note = "phone " + phone + " -> player " + a.playerId;
    }

    // ---- user rules, DSS key ----

    private void userRule(JSONObject q, Reply r, String base) {
        // UjTools.LANGUAGE_*: 41 traditional Chinese, 6 Chinese (HK pages), 22 Japanese, 23 Korean, else English
        String lang = q.optString("lang");
        String l = lang.equals("41") ? "tw" : lang.equals("6") ? "hk" : lang.equals("22") ? "jp" : lang.equals("23") ? "ko" : "en";
        JSONObject e = r.main(108, OK);
        put(e, "uURL", base + "/pages/userrule_" + l + ".html");
        put(e, "pURL", base + "/pages/privacy_" + l + ".html");
        put(e, "time", startedAt);
        put(e, "ptime", startedAt);
        r.note = "player=" + q.optString("p") + " lang=" + l;
    }

    private void dssKey(JSONObject q, Reply r) {
        Session s = session(q, r, 95);
        if (s != null) {
            s.account.dssKey = hex(16);
            put(r.main(95, OK), "sessionKey", s.account.dssKey);
        }
    }

    // ---- mobile-mail accounts (82-84) ----

    private void mailLogin(JSONObject q, Reply r) {
        MailAccount m = mailAccounts.get(q.optString("mobilemailaccount").trim().toLowerCase());
        JSONObject e = r.main(821, OK);
        if (m == null || !m.password.equals(q.optString("mobilemailpassword"))) {
            put(e, "code", m == null ? MailCode.ACCOUNT_NOT_FOUND : MailCode.PASSWORD_WRONG);
            return;
        }
        mailLoginOk.put(q.optString("session"), m.mail);
        put(e, "code", MailCode.SUCCESS);
        put(e, "gameaccount", m.account != null ? m.account.playerId : "");
    }

    private void mailForgot(JSONObject q, Reply r) {
        MailAccount m = mailAccounts.get(q.optString("mobilemailaccount").trim().toLowerCase());
        JSONObject e = r.main(831, OK);
        if (m == null) {
            put(e, "code", MailCode.ACCOUNT_NOT_FOUND);
            return;
        }
        m.password = password();
        log("MAIL to " + m.mail + ": your new password is " + m.password);
        put(e, "code", MailCode.SUCCESS);
    }

    private void mailModify(JSONObject q, Reply r) {
        Session s = session(q, r, 841);
        if (s == null) {
            return;
        }
        MailAccount m = mailAccounts.get(q.optString("mobilemailaccount").trim().toLowerCase());
        JSONObject e = r.main(841, OK);
        String pw = q.optString("newmobilemailpassword");
        if (m == null || (m.account != null && m.account != s.account)) {
            put(e, "code", MailCode.ACCOUNT_NOT_FOUND);
        } else if (!m.password.equals(q.optString("mobilemailpassword"))) {
            put(e, "code", MailCode.PASSWORD_WRONG);
        } else if (!validPassword(pw)) {
            put(e, "code", MailCode.FORMAT_ERROR);
        } else {
            m.password = pw;
            put(e, "code", MailCode.SUCCESS);
        }
    }

    private void mailCreate(String device, String mail, String pw, Reply r, int reply) {
        mail = mail.trim().toLowerCase();
        JSONObject e = r.main(reply, OK);
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            put(e, "code", MailCode.FORMAT_ERROR);
        } else if (mailAccounts.containsKey(mail)) {
            put(e, "code", MailCode.ACCOUNT_EXISTS);
        } else if (!validPassword(pw)) {
            put(e, "code", MailCode.FORMAT_ERROR);
        } else {
            MailAccount m = new MailAccount();
            m.mail = mail;
            m.password = pw;
            mailAccounts.put(mail, m);
            put(e, "code", MailCode.SUCCESS);
            put(e, "gameaccount", "");
            r.note = "mobile-mail account " + mail + " created by device " + device;
        }
    }

    // ---- mail verification ----

    private void mailStatus(JSONObject q, Reply r, int reply) {
        Session s = session(q, r, reply);
        if (s != null) {
            r.main = status(r.main(reply, OK), fresh(s.account.mail), false);
        }
    }

    /** Send a code, with a 3-letter prefix, to a mail address: 2 address used by another account, 3 already verified, 4 locked. */
    private void mailSend(JSONObject q, String mail, Reply r, int reply) {
        Session s = session(q, r, reply);
        if (s == null) {
            return;
        }
        Verify v = fresh(s.account.mail);
        mail = mail.trim().toLowerCase();
        Account other = null;
        for (Account x : byAccountId.values()) {
            if (x != s.account && x.mail.bound.equals(mail)) other = x;
        }
        if (locked(v)) {
            r.main(reply, 4);
        } else if (mail.isEmpty()) {
            r.main(reply, 1);
        } else if (other != null) {
            r.main(reply, 2);
        } else if (v.bound.equals(mail)) {
            r.main(reply, 3);
        } else {
            v.pending = mail;
            v.code = digits(6);
            v.codeExpiry = now() + CODE_TTL;
            v.sendsToday++;
            String prefix = "";
            for (int i = 0; i < 3; i++) {
                prefix += (char) ('A' + random.nextInt(26));
            }
            log("MAIL to " + mail + " (player " + s.account.playerId + "): verify code " + prefix + "-" + v.code);
            JSONObject e = r.main(reply, OK);
            put(e, "verifyCodeExpiryTime", String.valueOf(CODE_TTL));
            put(e, "verifyCodePrefix", prefix);
        }
        status(r.add(1221), v, false);
    }

    /** Bind the pending address: 0 bound, 6 wrong, expired or locked. */
    private void mailBind(JSONObject q, String code, Reply r, int reply) {
        Session s = session(q, r, reply);
        if (s == null) {
            return;
        }
        Verify v = fresh(s.account.mail);
        int st = check(v, code);
        if (st == OK) {
            v.bound = v.pending;
        }
        r.main(reply, st == OK ? OK : 6);
        status(r.add(1221), v, false);
    }

    /** Result codes of the mobile-mail cmds (field `code`); the SDK's MobileMailResultCode holds the same. */
    static final class MailCode {
        static final String SUCCESS = "0", ACCOUNT_EXISTS = "1", ACCOUNT_NOT_FOUND = "2", PASSWORD_WRONG = "3",
                FORMAT_ERROR = "4";
    }

    // ---- billing ----

    private void billingToken(JSONObject q, Reply r, String base) {
        Session s = session(q, r, 87);
        if (s == null) {
            return;
        }
        String token = hex(16);
        webTokens.put(token, s.account.playerId);
        JSONObject e = r.main(87, OK);
        put(e, "gameid", q.optString("gameid"));
        put(e, "playerid", s.account.playerId);
        put(e, "url", base + "/pages/billing.html?gameid=" + enc(q.optString("gameid")) + "&playerid=" + s.account.playerId
                + "&token=" + token + "&ctype=" + enc(q.optString("ctype")) + "&redirectno=" + enc(q.optString("redirectno"))
                + "&itemid=" + enc(q.optString("itemid")));
        put(e, "errmsg", "");
    }

    private void storeInit(JSONObject q, Reply r) {
        if (session(q, r, 58) == null) {
            return;
        }
        JSONObject e = r.main(58, OK);
        String[] inApp = java.util.Arrays.copyOf(PRODUCTS, PRODUCTS.length + REWARDS.length);
        System.arraycopy(REWARDS, 0, inApp, PRODUCTS.length, REWARDS.length);
        put(e, "list", names(inApp));
        put(e, "s_list", names(SUBSCRIPTIONS));
    }

    private static boolean isProduct(String id) {
        for (String p : PRODUCTS) {
            if (p.equals(id)) return true;
        }
        for (String p : SUBSCRIPTIONS) {
            if (p.equals(id)) return true;
        }
        return false;
    }

    /** 113 a20/21/22/24 and 124 a30. */
    private void order(JSONObject q, Reply r, int action, int reply) {
        Session s = session(q, r, reply);
        if (s == null) {
            return;
        }
        switch (action) {
            case 20: case 30: {
                String item = q.optString(action == 30 ? "designId" : "itemId");
                if (!isProduct(item)) {
                    r.main(reply, GET_ITEM_INFO_FAIL);
                    return;
                }
                Order o = createOrder(s.account, q, item);
                o.paySource = action == 30 ? q.optString("paySource") : "1";
                JSONObject e = r.main(reply, OK);
                put(e, "ujOrderId", o.ujOrderId);
                put(e, "productId", o.productId);
                put(e, "ObfuscatedProfileId", o.ujOrderId);
                put(e, "ObfuscatedAccountId", s.account.accountId);
                r.note = "order " + o.ujOrderId + " created";
                return;
            }
            case 21: case 22: {
                Order o = findOrder(q);
                int st = action == 21 ? verify(o, s.account, q) : consume(o, s.account);
                JSONObject e = r.main(reply, st);
                if (st != OK) {
                    return;
                }
                if (action == 21) {
                    put(e, "productId", o.productId);
                    put(e, "ujOrderId", o.ujOrderId);
                } else {
                    JSONObject pt = new JSONObject();
                    put(pt, "productId", o.productId);
                    put(pt, "ujOrderId", o.ujOrderId);
                    put(e, "partyTrack", pt);
                    put(e, "orderListCount", paidCount(s.account));
                }
                r.note = "order " + o.ujOrderId + " " + o.state;
                return;
            }
            case 24:
                put(r.main(reply, OK), "orderListCount", String.valueOf(paidCount(s.account)));
                return;
            default:
                r.main(reply, UNKNOWN_ACTION);
        }
    }

    /** 67: the older store flow (a1 create, a2 verify, a5 order count, a6 owned items). */
    private void legacyOrder(JSONObject q, Reply r, int action) {
        Session s = session(q, r, 68);
        if (s == null) {
            return;
        }
        if (action == 1) {
            String item = q.optString("itemId");
            if (!isProduct(item)) {
                r.main(68, GET_ITEM_INFO_FAIL);
                return;
            }
            Order o = createOrder(s.account, q, item);
            o.paySource = "1";
            JSONObject e = r.main(68, OK);
            put(e, "ujOrderId", o.ujOrderId);
            put(e, "productId", o.productId);
            put(e, "spToken", o.ujOrderId);
        } else if (action == 2) {
            Order o = findOrder(q);
            int st = verify(o, s.account, q);
            if (st == OK) {
                consume(o, s.account);
            }
            JSONObject e = r.main(68, st);
            if (st == OK) {
                JSONObject pt = new JSONObject();
                put(pt, "productId", o.productId);
                put(e, "partyTrack", pt);
            }
        } else if (action == 5) {
            put(r.main(68, OK), "orderListCount", String.valueOf(paidCount(s.account)));
        } else if (action == 6) {
            JSONObject list = new JSONObject();
            for (Order o : orders.values()) {
                if (o.buyer == s.account && o.state.equals("paid")) {
                    put(list, o.ujOrderId, o.productId);
                }
            }
            put(r.main(68, OK), "list", list);
        } else {
            r.main(68, UNKNOWN_ACTION);
        }
    }

    private Order createOrder(Account a, JSONObject q, String item) {
        Order o = new Order();
        o.ujOrderId = String.format("UJ%d%06d", startedAt, nextOrder++);
        o.productId = item;
        o.designId = item;
        o.buyer = a;
        o.serverId = q.optString("serverID");
        o.characterId = q.optString("characterID");
        o.characterName = q.optString("characterName");
        o.extra = q.optString("extraInformation");
        o.country = q.optString("country");
        orders.put(o.ujOrderId, o);
        return o;
    }

    /** By the `order` field (the stand-in's order id), else by the obfuscated profile id or order id in originalJson. */
    private Order findOrder(JSONObject q) {
        Order o = orders.get(q.optString("order"));
        JSONObject purchase = parse(q.optString("originalJson"));
        if (o == null && purchase != null) {
            o = orders.get(purchase.optString("obfuscatedProfileId"));
            for (Order x : orders.values()) {
                if (o == null && !x.googleOrderId.isEmpty() && x.googleOrderId.equals(purchase.optString("orderId"))) {
                    o = x;
                }
            }
        }
        return o;
    }

    /** A purchase is accepted only for an order this account created, for the same product, with a signature. */
    private int verify(Order o, Account a, JSONObject q) {
        JSONObject purchase = parse(q.optString("originalJson"));
        if (o == null) return ORDER_NOT_FOUND;
        String buyer = purchaseAccount(q);
        if (o.buyer != a || (!buyer.isEmpty() && !buyer.equals(a.accountId))) return BUYER_NOT_MATCH;
        if (q.optString("signature").isEmpty() || purchase == null || purchase.optInt("purchaseState", 0) != 0) {
            return CHECK_SIGNATURE_FAIL;
        }
        String pid = purchase.optString("productId", purchase.optJSONArray("productIds") != null
                ? purchase.optJSONArray("productIds").optString(0) : "");
        if (!pid.equals(o.productId)) return PRODUCT_NOT_MATCH;
        if (!o.state.equals("created")) return ALREADY_OFFERED;
        o.state = "paid";
        o.googleOrderId = purchase.optString("orderId");
        return OK;
    }

    /** The obfuscated account id the store purchase carries ("" if none): the one answered at order creation. */
    private static String purchaseAccount(JSONObject q) {
        JSONObject purchase = parse(q.optString("originalJson"));
        return purchase == null ? "" : purchase.optString("obfuscatedAccountId");
    }

    private int consume(Order o, Account a) {
        if (o == null) return ORDER_NOT_FOUND;
        if (o.buyer != a) return BUYER_NOT_MATCH;
        if (o.state.equals("consumed")) return ALREADY_OFFERED;
        if (!o.state.equals("paid")) return ORDER_NOT_FOUND;
        o.state = "consumed";
        return OK;
    }

    private int paidCount(Account a) {
        int n = 0;
        for (Order o : orders.values()) {
            if (o.buyer == a && !o.state.equals("created")) n++;
        }
        return n;
    }

    /**
     * 115 a1: {store order id: sku} -> state 100 for orders already completed, 1 for ones not yet claimed. A store order
     * of a Play Points reward that no order holds yet becomes a new claim order of this account (verified at the claim).
     */
    private void orderStates(JSONObject q, Reply r) {
        Session s = session(q, r, 116);
        if (s == null) {
            return;
        }
        JSONObject asked = parse(q.optString("orderInfoList"));
        JSONObject list = new JSONObject();
        for (Iterator<String> it = asked == null ? new ArrayList<String>().iterator() : asked.keys(); it.hasNext(); ) {
            String gid = it.next();
            boolean known = false;
            for (Order o : orders.values()) {
                known |= gid.equals(o.googleOrderId);
            }
            String sku = asked.optString(gid);
            if (!known && java.util.Arrays.asList(REWARDS).contains(sku)) {
                Order o = createOrder(s.account, q, sku);
                o.designId = sku.substring(0, sku.length() - ".rew".length());
                o.paySource = "GPP";
                o.googleOrderId = gid;
            }
            for (Order o : orders.values()) {
                if (o.buyer == s.account && gid.equals(o.googleOrderId)) {
                    JSONObject st = new JSONObject();
                    put(st, "state", o.state.equals("consumed") ? "100" : "1");
                    put(st, "designId", o.designId);
                    put(list, gid, st);
                }
            }
        }
        put(r.main(116, OK), "orderStateList", list);
    }

    /** 115 a2: the game claims a paid purchase; a claim order not yet verified is verified against the purchase first. */
    private void orderClaim(JSONObject q, Reply r) {
        Session s = session(q, r, 116);
        if (s == null) {
            return;
        }
        JSONObject purchase = parse(q.optString("originalJson"));
        Order o = null;
        for (Order x : orders.values()) {
            if (purchase != null && !x.googleOrderId.isEmpty() && x.googleOrderId.equals(purchase.optString("orderId"))) {
                o = x;
            }
        }
        int st = o != null && o.state.equals("created") ? verify(o, s.account, q)
                : q.optString("signature").isEmpty() ? CHECK_SIGNATURE_FAIL : OK;
        if (st == OK) {
            st = consume(o, s.account);
        }
        JSONObject e = r.main(116, st);
        if (st == OK) {
            put(e, "orderListCount", String.valueOf(paidCount(s.account)));
        }
    }

    // ---- additional protocol ----

    /** Any other cmd is a game-defined one (AddProtocolRequest): each item of `data` comes back as an entry. */
    private void additional(int cmd, JSONObject q, Reply r) {
        String[] items = items(q.optString("data"));
        int n = items.length;
        for (int i = 0; i < n; i++) {
            JSONObject e = r.main = r.add(cmd);
            put(e, "status", "0");
            put(e, "index", i);
            put(e, "value", items[i]);
        }
        if (n == 0) {
            r.main(cmd, OK);
        }
        r.note = "additional protocol, " + n + " item(s)";
    }

    // ---- game agent, real-time voice host info ----

    /** Game agent: 1 {accessToken} session check, 3 {} trade data, 5 {playerId} nickname, 6 {playerId} bind list. */
    private void game(int cmd, JSONObject q, Reply r) {
        Session s = sessions.get(q.optString("session"));
        String[] items = items(q.optString("data"));
        String first = items.length > 0 ? items[0] : "";
        Account a = cmd == 5 || cmd == 6 ? byPlayerId.get(first) : null;
        if (cmd == 1) {
            boolean ok = s != null && s.token.equals(first);
            JSONObject e = r.main(1, ok ? OK : AUTH_FAIL);
            if (ok) {
                put(e, "playerId", s.account.playerId);
            }
        } else if (cmd == 3) {
            JSONObject e = r.main(3, s == null ? NOT_LOGIN : OK);
            if (s != null) {
                put(e, "orderListCount", String.valueOf(paidCount(s.account)));
            }
        } else if (cmd == 5 || cmd == 6) {
            JSONObject e = r.main(cmd, a == null ? PLAYER_ID_NOT_EXISTS : OK);
            if (a != null && cmd == 5) {
                put(e, "nickname", a.nickname);
            } else if (a != null) {
                put(e, "isBind", a.binds.isEmpty() ? "0" : "1");
                put(e, "bindList", new JSONObject(a.binds).toString());
            }
        } else {
            additional(cmd, q, r);
        }
    }

    static String[] items(String data) {
        String[] items = data.isEmpty() ? new String[0] : data.split(",", -1);
        int n = items.length > 0 && items[items.length - 1].isEmpty() ? items.length - 1 : items.length;
        return java.util.Arrays.copyOf(items, n);
    }

    /** 125: a1 {host} host info ("" = all), a2 {host, speed} commit, a3 {directory, fileName} delete a recent image. */
    private void hostInfo(JSONObject q, Reply r, int action) {
        Session s = session(q, r, 1251);
        if (s == null) {
            return;
        }
        Account a = s.account;
        String host = q.optString("host");
        if (action == 1) {
            JSONObject info = new JSONObject();
            for (Map.Entry<String, String> h : a.hosts.entrySet()) {
                if (host.isEmpty() || host.equals(h.getKey())) {
                    put(info, h.getKey(), h.getValue());
                }
            }
            put(r.main(1251, OK), "hostInfo", info);
        } else if (action == 2) {
            if (host.isEmpty()) {
                r.main(1251, PARAM_ERROR);
                return;
            }
            a.hosts.put(host, q.optString("speed"));
            r.main(1251, OK);
        } else if (action == 3) {
            String k = imageKey(a.playerId, q.optString("directory"), q.optString("fileName"));
            r.main(1251, uploads.remove(k) != null ? OK : PARAM_ERROR);
            r.note = "delete " + k;
        } else {
            r.main(1251, PARAM_ERROR);
        }
    }

    // ---- DSS upload / download ----

    static final int VOICE_LIMIT = 1048576, IMAGE_LIMIT = 307200;

    static String imageKey(String playerId, String directory, String fileName) {
        return "image/" + playerId + "/" + (directory.isEmpty() ? "" : directory + "/") + fileName;
    }

    /**
     * Voice (POST /dss/upload?sessionKey&playerId&fileName&mode&index), personal image (?sessionKey&playerId&deviceId
     * &directory&fileName) and message image (?sessionKey&playerId&thumbnailSize, body = thumbnail then original).
     * The DSS session key must be the one the login (47 "5") or cmd 94 gave this player. Reply plain JSON.
     */
    private void upload(HttpExchange ex, String kind) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        Map<String, String> qs = parseForm(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
        String pid = qs.getOrDefault("playerId", ""), sk = qs.getOrDefault("sessionKey", "");
        JSONObject o = new JSONObject();
        int st;
        synchronized (this) {
            Account a = byPlayerId.get(pid);
            String name = qs.getOrDefault("fileName", "");
            int mode = toInt(qs.getOrDefault("mode", "2"), 2), index = toInt(qs.getOrDefault("index", "0"), 0);
            int thumb = toInt(qs.getOrDefault("thumbnailSize", "-1"), -1);
            if (!"POST".equals(ex.getRequestMethod())) {
                st = 4;
            } else if (pid.isEmpty() || a == null) {
                st = 8;
            } else if (sk.isEmpty()) {
                st = 7;
            } else if (!sk.equals(a.dssKey)) {
                st = 3;
            } else if (body.length == 0 || body.length > (kind.equals("voice") ? VOICE_LIMIT : IMAGE_LIMIT)
                    || (kind.equals("message") && (thumb < 0 || thumb > body.length))) {
                st = 10;
            } else if (kind.equals("voice") && mode == 1 && (index < 1 || index > 5)) {
                st = 13;
            } else if (!kind.equals("message") && name.isEmpty()) {
                st = 11;
            } else {
                st = OK;
                if (kind.equals("voice")) {
                    String k = "voice/" + pid + "/" + name;
                    uploads.put(k, body);
                    put(o, "downloadKey", k);
                } else if (kind.equals("personal")) {
                    String k = imageKey(pid, qs.getOrDefault("directory", ""), name);
                    uploads.put(k, body);
                    put(o, "downloadKey", k);
                } else {
                    String k = "message/" + pid + "/" + (nextUpload++) + "-" + hex(4);
                    uploads.put(k + "_thumb", java.util.Arrays.copyOfRange(body, 0, thumb));
                    uploads.put(k, java.util.Arrays.copyOfRange(body, thumb, body.length));
                    put(o, "thumbnailKey", k + "_thumb");
                    put(o, "downloadKey", k);
                }
            }
        }
        put(o, "status", String.valueOf(st));
        log(ex.getRequestURI().getPath() + " " + kind + " upload " + body.length + " bytes status=" + st + " " + o.optString("downloadKey"));
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** GET /dss/download/<key>: what an upload stored under that key. */
    private void download(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String k = path.length() > "/dss/download/".length() ? path.substring("/dss/download/".length()) : "";
        byte[] data;
        synchronized (this) {
            data = uploads.get(k);
        }
        log("GET " + path + (data == null ? " not found" : " " + data.length + " bytes"));
        if (data == null) {
            send(ex, 404, "text/plain", "no such key".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/octet-stream", data);
        }
    }

    // ---- web pages ----

    private void pages(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/pages/".length());
        String title = name.replace(".html", "").replace('_', ' ');
        Map<String, String> qs = parseForm(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
        String player;
        synchronized (this) {
            player = webTokens.get(qs.getOrDefault("token", ""));
        }
        page(ex, "Mars stand-in: " + title, "<p>This is the stand-in page <b>" + esc(name) + "</b>.</p>"
                + (player == null ? "" : "<p>Web billing for player " + esc(player) + " (nothing is sold here).</p>")
                + (qs.isEmpty() ? "" : "<p>" + esc(qs.toString()) + "</p>"));
    }

    private static String siwaBody() {
        return "<form onsubmit=\"console.log(JSON.stringify({code:'siwa-'+document.getElementById('u').value}));return false\">"
                + "<input id=\"u\" value=\"apple-user\"><button>Sign in</button>"
                + "<button type=\"button\" onclick=\"console.log(JSON.stringify({error:'user_cancelled_authorize'}))\">Cancel</button>"
                + "</form>";
    }

    private static void page(HttpExchange ex, String title, String body) throws IOException {
        log("GET " + ex.getRequestURI());
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /** 8 characters, letters and digits, at least one of each. */
    private String password() {
        String letters = "abcdefghjkmnpqrstuvwxyz";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(i % 2 == 0 ? letters.charAt(random.nextInt(letters.length())) : (char) ('2' + random.nextInt(8)));
        }
        return sb.toString();
    }

    static boolean validPassword(String pw) {
        return pw != null && pw.matches("[A-Za-z0-9]{6,16}");
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static JSONObject parse(String s) {
        try {
            return new JSONObject(s);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException | IllegalArgumentException e) {
                    // a malformed pair is left out
                }
            }
        }
        return m;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static void log(String line) {
        System.out.println("[mars-standin] " + line);
    }
}
