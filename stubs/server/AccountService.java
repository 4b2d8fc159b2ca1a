// Stand-in for the app server's account endpoints (part of StandInServer): auto-registration, user info,
// the mine info (the Mine tab's user, balance and ad-free (VIP) status), and the sign-in endpoints of
// AccountLogins (SMS codes, logins, passwords, phone binding, QR, third-party, upstream SMS, open auth).
// Requests must carry a valid "sign"; users live in memory. VIP status is unpaid and the balance zero
// unless a test sets them (setVip, setBalance).
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountService {
    static final int CODE_OK = 0;
    static final int CODE_BAD_SIGN = 40001;
    static final int CODE_BAD_PARAM = 40002;
    static final int CODE_NO_USER = 50001;

    /** One account as the server keeps it. */
    static class User {
        String name;
        String clientId;
        String regType = "1";
        String nick;
        String zyeid;
        String password = "";
        String platformId = "";
        String key = "";
        String token = "";
        String phone = "";
        int vipType;
        long vipExpire;
        String expireDate = "";
        int coin;
        int voucher;
    }

    private final StandInServer mServer;
    final Map<String, User> mUsers = new LinkedHashMap<>();
    /** The sign-in endpoints. */
    public final AccountLogins logins;

    AccountService(StandInServer server) {
        mServer = server;
        logins = new AccountLogins(this);
    }

    /** Sets a user's ad-free status (vipExpire in seconds); for tests only. */
    public synchronized void setVip(String userName, int vipType, long vipExpire, String expireDate) {
        User u = mUsers.get(userName);
        if (u == null) {
            throw new IllegalArgumentException("no user " + userName);
        }
        u.vipType = vipType;
        u.vipExpire = vipExpire;
        u.expireDate = expireDate;
    }

    /** Sets a user's balance (coins and vouchers); for tests only. */
    public synchronized void setBalance(String userName, int coin, int voucher) {
        User u = mUsers.get(userName);
        if (u == null) {
            throw new IllegalArgumentException("no user " + userName);
        }
        u.coin = coin;
        u.voucher = voucher;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = StandInServer.requestParams(ex);
        JSONObject reply;
        try {
            reply = logins.handle(path, params);
            if (reply != null) {
                StandInServer.sendJson(ex, reply.toString());
                return;
            }
            if (!signed(params)) {
                reply = result(CODE_BAD_SIGN, "bad sign", null);
            } else if (path.equals("/zyuc/api/k12/register")) {
                reply = register(params);
            } else if (path.equals("/zyuc/api/autoregister")) {
                reply = autoRegister(params);
            } else if (path.equals("/zyuc/api/k12/userinfo")) {
                reply = userInfo(params);
            } else if (path.equals("/zytc/public/index.php") && "User.MineInfo".equals(params.get("ca"))) {
                reply = mineInfo(params);
            } else {
                StandInServer.send(ex, 404, "text/plain", ("no endpoint " + path).getBytes());
                return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StandInServer.sendJson(ex, reply.toString());
    }

    private synchronized JSONObject register(Map<String, String> p) throws JSONException {
        User user = registerUser(p);
        if (user == null) {
            return result(CODE_BAD_PARAM, "client_id missing", null);
        }
        JSONObject body = new JSONObject();
        body.put("name", user.name);
        body.put("reg_type", user.regType);
        body.put("nick", user.nick);
        body.put("zyeid", user.zyeid);
        body.put("phone", user.phone);
        return result(CODE_OK, "", body);
    }

    /** The older registration: {"Status":"OK","Data":{UserName, Rgt, NickName, UserToken, zyeid, userInfo}}. */
    private synchronized JSONObject autoRegister(Map<String, String> p) throws JSONException {
        User user = registerUser(p);
        JSONObject json = new JSONObject();
        if (user == null) {
            json.put("Status", "ERR");
            return json;
        }
        JSONObject data = new JSONObject();
        data.put("UserName", user.name);
        data.put("Rgt", user.regType);
        data.put("NickName", user.nick);
        data.put("UserToken", user.token);
        data.put("zyeid", user.zyeid);
        data.put("userInfo", new JSONObject().put("phone", user.phone));
        json.put("Status", "OK");
        json.put("Data", data);
        return json;
    }

    /** The user of the client id, made on its first registration; null without a client id. */
    User registerUser(Map<String, String> p) {
        String clientId = p.get("client_id");
        if (clientId == null || clientId.isEmpty()) {
            return null;
        }
        User user = null;
        for (User u : mUsers.values()) {
            if (clientId.equals(u.clientId)) {
                user = u;
            }
        }
        if (user == null) {
            user = new User();
            int n = mUsers.size() + 1;
            user.name = "k12_" + (10000 + n);
            user.clientId = clientId;
            user.nick = "Reader" + n;
            user.zyeid = "1".equals(p.get("is_create_zyeid")) ? md5(clientId).substring(0, 16) : "";
            mUsers.put(user.name, user);
        }
        return user;
    }

    private synchronized JSONObject userInfo(Map<String, String> p) throws JSONException {
        String who = p.get("userName");
        User user = find(who);
        if (user == null || !user.token.equals(p.get("token") == null ? "" : p.get("token"))) {
            return result(CODE_NO_USER, "user not found", null);
        }
        JSONObject body = new JSONObject();
        body.put("userName", user.name);
        body.put("nick", user.nick);
        body.put("avatar", "");
        body.put("bindPhone", user.phone);
        body.put("bindWechat", "");
        body.put("bindQQ", "");
        body.put("zyeid", user.zyeid);
        return result(CODE_OK, "", body);
    }

    private synchronized JSONObject mineInfo(Map<String, String> p) throws JSONException {
        User user = find(p.get("usr"));
        if (user == null) {
            return result(CODE_NO_USER, "user not found", null);
        }
        String order = mServer.getBaseUrl() + "/zytc/public/index.php?ca=FreeVip.Index&source=";
        JSONObject vip = new JSONObject();
        vip.put("vipType", user.vipType);
        vip.put("vipExpire", user.vipExpire);
        vip.put("expireDate", user.expireDate);
        vip.put("url", order + "mine");
        vip.put("halfScreenUrl", order + "book");
        boolean vipValid = user.vipType == 1 && user.vipExpire > System.currentTimeMillis() / 1000;
        vip.put("desc", vipValid ? "有效期至 " + user.expireDate : "未开通");
        JSONObject info = new JSONObject();
        info.put("userName", user.name);
        info.put("nick", user.nick);
        info.put("avatar", "");
        info.put("vipInfo", vip);
        JSONObject balance = new JSONObject();
        balance.put("coin", user.coin);
        balance.put("voucher", user.voucher);
        JSONObject body = new JSONObject();
        body.put("userInfo", info);
        body.put("balance", balance);
        return result(CODE_OK, "", body);
    }

    User find(String nameOrKey) {
        if (nameOrKey == null || nameOrKey.isEmpty()) {
            return null;
        }
        User user = mUsers.get(nameOrKey);
        if (user == null) {
            for (User u : mUsers.values()) {
                if (nameOrKey.equals(u.key)) {
                    user = u;
                }
            }
        }
        return user;
    }

    /** The client's signature: MD5 over the other parameters, sorted by key, as "k=v&k=v". */
    static boolean signed(Map<String, String> params) {
        String sign = params.get("sign");
        if (sign == null) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (e.getKey().equals("sign")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sign.equals(md5(sb.toString()));
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject result(int code, String msg, JSONObject body) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("msg", msg);
        if (body != null) {
            json.put("body", body);
        }
        return json;
    }
}
