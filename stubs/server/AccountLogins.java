// Stand-in for the app server's sign-in endpoints (part of AccountService): SMS codes per phone (kept where a
// test reads them, as the phone would receive them), login by code and by password, the password reset and
// changes, phone binding and change, QR login with codes that it issues, third-party login, upstream-SMS login,
// open auth, the experience sync. A login answers with the user and a session token: {DesKey, Data}, the DES
// key encrypted with this server's private RSA key (the app reads it with the public half, the key setting
// that StandInServer.startShared() points at it), the session ({flag, device_list, session_id,
// rsa_public_key}) under that key. Requests signed with a session's public key are checked with its private key.
// It also keeps each user's reading experience (the experience sync).
package server;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountLogins {
    /** Seconds between two codes for one phone, codes a phone may get a day, minutes a code lasts. */
    public static final int CODE_INTERVAL = 60;
    public static final int CODES_PER_DAY = 5;
    static final long CODE_LIFE_MS = 5 * 60 * 1000L;

    static final int CODE_BAD_PHONE = 30001;
    static final int CODE_TOO_OFTEN = 30002;
    static final int CODE_NO_MORE = 30003;
    static final int CODE_WRONG = 30004;
    static final int CODE_EXPIRED = 30005;
    static final int CODE_BAD_PASSWORD = 30006;
    static final int CODE_PASSWORD_RULE = 30007;
    static final int CODE_PHONE_TAKEN = 30008;
    static final int CODE_NOT_VERIFIED = 30009;
    static final int CODE_BAD_QR = 30010;
    static final int CODE_BAD_SESSION = 30011;
    static final int CODE_SMS_WAIT = 30016;

    private static final String PASSWORD_RULE = "^(?=.*\\d)(?=.*[A-Za-z])[\\dA-Za-z]{6,16}$";

    private static class SmsCode {
        String value;
        long sentAt;
        int sentToday;
    }

    private static class Session {
        AccountService.User user;
        KeyPair keys;
    }

    private final AccountService mAccounts;
    private final KeyPair mServerKeys = newKeyPair(1024);
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, SmsCode> mCodes = new HashMap<>();
    private final Map<String, String> mPcodeSids = new HashMap<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final Map<String, String> mUpstreamSms = new HashMap<>();
    private final Map<String, String> mQrCodes = new HashMap<>();
    private final Map<String, String> mQrApproved = new HashMap<>();
    private final Map<String, String> mChangeVerified = new HashMap<>();
    private final Map<String, String> mExperience = new HashMap<>();
    private long mTimePassed;

    AccountLogins(AccountService accounts) {
        mAccounts = accounts;
    }

    /** The public half of the key that signs this server's tokens (Base64 X.509): the app's key setting. */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(mServerKeys.getPublic().getEncoded());
    }

    /** Moves this server's clock on, as if the time had passed (for tests: the code interval and lifetime). */
    public synchronized void passTime(long seconds) {
        mTimePassed += seconds * 1000;
    }

    private long now() {
        return System.currentTimeMillis() + mTimePassed;
    }

    /** The last code sent to a phone, as its owner reads it; null when none was sent. */
    public synchronized String lastCode(String phone) {
        SmsCode c = mCodes.get(phone);
        return c == null ? null : c.value;
    }

    /** An SMS that a phone sends to the server's number (the upstream-SMS login). */
    public synchronized void receiveSms(String fromPhone, String text) {
        int at = text.indexOf("#REG:");
        if (at >= 0) {
            mUpstreamSms.put(text.substring(at + 5).trim(), fromPhone);
        }
    }

    /** A QR code for a login on another screen: the JSON {sn, code} that the QR shows. */
    public synchronized String issueQrCode() throws JSONException {
        String sn = "sn" + Long.toHexString(mRandom.nextLong());
        String code = String.valueOf(100000 + mRandom.nextInt(900000));
        mQrCodes.put(sn, code);
        return new JSONObject().put("sn", sn).put("code", code).toString();
    }

    /** The user who approved a QR code, or null. */
    public synchronized String qrApprovedBy(String sn) {
        return mQrApproved.get(sn);
    }

    /** The user's name of a phone, or null. */
    public synchronized String userOfPhone(String phone) {
        AccountService.User u = byPhone(phone);
        return u == null ? null : u.name;
    }

    /** The reply of an endpoint of this part, or null when the path is not one of them. */
    synchronized JSONObject handle(String path, Map<String, String> p) throws JSONException {
        boolean session = path.equals("/zyuc/api/user/info") || path.startsWith("/zyuc/api/auth/");
        boolean known = session || path.equals("/zyuc/api/k12/pcode") || path.equals("/zyuc/api/k12/login")
                || path.startsWith("/zyuc/api/password/") || path.equals("/zyuc/api/k12/bindphone")
                || path.startsWith("/zyuc/api/k12/changephone/") || path.equals("/zyuc/api/k12/qrlogin")
                || path.equals("/zyuc/api/k12/platformlogin") || path.equals("/zyuc/api/k12/smslogin");
        if (!known) {
            return null;
        }
        if (session) {
            Session s = checkSession(p);
            if (s == null) {
                return AccountService.result(CODE_BAD_SESSION, "登录已失效", null);
            }
            return sessionCall(path, s.user, p);
        }
        if (!AccountService.signed(p)) {
            return AccountService.result(AccountService.CODE_BAD_SIGN, "bad sign", null);
        }
        switch (path) {
            case "/zyuc/api/k12/pcode":
                return sendCode(p.get("phone"));
            case "/zyuc/api/k12/login":
                return login(p);
            case "/zyuc/api/password/reset":
            case "/zyuc/api/password/changebysid":
                return resetPassword(p);
            case "/zyuc/api/password/changebypwd":
                return changePassword(p);
            case "/zyuc/api/k12/qrlogin":
                return qrLogin(p);
            case "/zyuc/api/k12/platformlogin":
                return platformLogin(p);
            case "/zyuc/api/k12/smslogin":
                String phone = mUpstreamSms.remove(p.get("unique_id"));
                if (phone == null) {
                    return AccountService.result(CODE_SMS_WAIT, "等待短信", null);
                }
                return loginReply(userForPhone(phone), p, null);
            default:
                return bindPhone(path, p);
        }
    }

    private JSONObject sendCode(String phone) throws JSONException {
        if (phone == null || !phone.matches("1\\d{10}")) {
            return AccountService.result(CODE_BAD_PHONE, "请输入正确的手机号", null);
        }
        SmsCode c = mCodes.get(phone);
        long now = now();
        if (c == null || now - c.sentAt > 24 * 3600 * 1000L) {
            c = new SmsCode();
            mCodes.put(phone, c);
        }
        int wait = (int) (CODE_INTERVAL - (now - c.sentAt) / 1000);
        if (c.sentAt > 0 && wait > 0) {
            return AccountService.result(CODE_TOO_OFTEN, "获取验证码太频繁，请" + wait + "秒后再试",
                    new JSONObject().put("interval", wait).put("remains", CODES_PER_DAY - c.sentToday));
        }
        if (c.sentToday >= CODES_PER_DAY) {
            return AccountService.result(CODE_NO_MORE, "今日获取验证码次数已用完",
                    new JSONObject().put("interval", CODE_INTERVAL).put("remains", 0));
        }
        c.value = String.valueOf(100000 + mRandom.nextInt(900000));
        c.sentAt = now;
        c.sentToday++;
        return AccountService.result(AccountService.CODE_OK, "",
                new JSONObject().put("interval", CODE_INTERVAL).put("remains", CODES_PER_DAY - c.sentToday));
    }

    /** Null when the code is the last one sent to the phone and still fresh (it is used up); else the refusal. */
    private JSONObject useCode(String phone, String code) throws JSONException {
        SmsCode c = mCodes.get(phone);
        if (c == null || c.value == null || now() - c.sentAt > CODE_LIFE_MS) {
            return AccountService.result(CODE_EXPIRED, "验证码已失效，请重新获取", null);
        }
        if (!c.value.equals(code)) {
            return AccountService.result(CODE_WRONG, "验证码错误", null);
        }
        c.value = null;
        return null;
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        String phone = p.get("phone");
        String pcode = p.get("pcode");
        if (pcode != null && !pcode.isEmpty()) {
            JSONObject refused = useCode(phone, pcode);
            if (refused != null) {
                return refused;
            }
            String sid = "sid" + Long.toHexString(mRandom.nextLong());
            mPcodeSids.put(sid, phone);
            return loginReply(userForPhone(phone), p, sid);
        }
        AccountService.User u = byPhone(phone);
        String password = p.get("password");
        if (u == null || u.password.isEmpty() || !u.password.equals(password)) {
            return AccountService.result(CODE_BAD_PASSWORD, "手机号或密码错误", null);
        }
        return loginReply(u, p, null);
    }

    private JSONObject resetPassword(Map<String, String> p) throws JSONException {
        String phone = mPcodeSids.get(p.get("pcode_sid"));
        if (phone == null) {
            return AccountService.result(CODE_EXPIRED, "验证已失效，请重新获取验证码", null);
        }
        String password = p.get("password");
        if (password == null || !password.matches(PASSWORD_RULE)) {
            return AccountService.result(CODE_PASSWORD_RULE, "密码须为6-16位字母和数字", null);
        }
        mPcodeSids.remove(p.get("pcode_sid"));
        userForPhone(phone).password = password;
        return AccountService.result(AccountService.CODE_OK, "", null);
    }

    private JSONObject changePassword(Map<String, String> p) throws JSONException {
        Session s = mSessions.get(p.get("session_id"));
        if (s == null || !s.user.name.equals(p.get("user_name"))) {
            return AccountService.result(CODE_BAD_SESSION, "登录已失效", null);
        }
        if (!s.user.password.equals(p.get("old_pwd"))) {
            return AccountService.result(CODE_BAD_PASSWORD, "原密码错误", null);
        }
        String password = p.get("new_pwd");
        if (password == null || !password.matches(PASSWORD_RULE)) {
            return AccountService.result(CODE_PASSWORD_RULE, "密码须为6-16位字母和数字", null);
        }
        s.user.password = password;
        return AccountService.result(AccountService.CODE_OK, "", null);
    }

    private JSONObject bindPhone(String path, Map<String, String> p) throws JSONException {
        AccountService.User u = mAccounts.find(p.get("userName"));
        if (u == null || u.token.isEmpty() || !u.token.equals(p.get("token"))) {
            return AccountService.result(AccountService.CODE_NO_USER, "user not found", null);
        }
        String phone = p.get("phone");
        boolean origin = path.endsWith("/origin");
        if (origin && !phone.equals(u.phone)) {
            return AccountService.result(CODE_WRONG, "不是账号绑定的手机号", null);
        }
        if (!origin && path.endsWith("/new") && !u.phone.equals(mChangeVerified.get(u.name))) {
            return AccountService.result(CODE_NOT_VERIFIED, "请先验证原手机号", null);
        }
        AccountService.User owner = byPhone(phone);
        if (!origin && owner != null && owner != u) {
            return AccountService.result(CODE_PHONE_TAKEN, "该手机号已绑定其他账号", null);
        }
        JSONObject refused = useCode(phone, p.get("pCode"));
        if (refused != null) {
            return refused;
        }
        if (origin) {
            mChangeVerified.put(u.name, phone);
        } else {
            mChangeVerified.remove(u.name);
            u.phone = phone;
        }
        return AccountService.result(AccountService.CODE_OK, "", null);
    }

    private JSONObject qrLogin(Map<String, String> p) throws JSONException {
        AccountService.User u = mAccounts.find(p.get("userName"));
        if (u == null || u.token.isEmpty() || !u.token.equals(p.get("token"))) {
            return AccountService.result(AccountService.CODE_NO_USER, "user not found", null);
        }
        String code = mQrCodes.get(p.get("sn"));
        if (code == null || !code.equals(p.get("code"))) {
            return AccountService.result(CODE_BAD_QR, "二维码已失效", null);
        }
        mQrCodes.remove(p.get("sn"));
        mQrApproved.put(p.get("sn"), u.name);
        return AccountService.result(AccountService.CODE_OK, "", null);
    }

    /** bindinfo: {DesKey: RSA(des key) with this server's public key, Data: DES(json)}. */
    private JSONObject platformLogin(Map<String, String> p) throws JSONException {
        JSONObject info;
        try {
            JSONObject bind = new JSONObject(p.get("bindinfo"));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, mServerKeys.getPrivate());
            String desKey = new String(rsa.doFinal(Base64.getDecoder().decode(bind.getString("DesKey"))), StandardCharsets.UTF_8);
            info = new JSONObject(new String(des(Cipher.DECRYPT_MODE, desKey,
                    Base64.getDecoder().decode(bind.getString("Data"))), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return AccountService.result(AccountService.CODE_BAD_PARAM, "bad bindinfo", null);
        }
        String platform = info.optString("platform");
        String uid = info.optString("uid");
        if (platform.isEmpty() || uid.isEmpty() || info.optString("auth_token").isEmpty()) {
            return AccountService.result(AccountService.CODE_BAD_PARAM, "auth missing", null);
        }
        String id = platform + ":" + uid;
        AccountService.User u = null;
        for (AccountService.User x : mAccounts.mUsers.values()) {
            if (id.equals(x.platformId)) {
                u = x;
            }
        }
        if (u == null) {
            u = newUser(info.optString("nick", platform + "用户"));
            u.platformId = id;
        }
        return loginReply(u, p, null);
    }

    private JSONObject sessionCall(String path, AccountService.User u, Map<String, String> p) throws JSONException {
        JSONObject body = new JSONObject();
        if (path.equals("/zyuc/api/user/info")) {
            body.put("userName", u.name).put("nick", u.nick).put("avatar", "").put("bindPhone", u.phone)
                    .put("bindWechat", u.platformId.startsWith("weixin:") ? "1" : "")
                    .put("bindQQ", u.platformId.startsWith("qq:") ? "1" : "").put("zyeid", u.zyeid);
        } else if (path.equals("/zyuc/api/auth/token")) {
            String appId = p.get("app_id");
            if (appId == null || appId.isEmpty()) {
                return AccountService.result(AccountService.CODE_BAD_PARAM, "app_id missing", null);
            }
            body.put("open_uid", AccountService.md5(appId + "&" + u.name).substring(0, 16));
            body.put("access_token", AccountService.md5(appId + u.token + System.nanoTime()));
            body.put("expires_in", 7200);
        } else {
            String appId = p.get("app_id");
            if (appId == null || appId.isEmpty()) {
                return AccountService.result(AccountService.CODE_BAD_PARAM, "app_id missing", null);
            }
            body.put("auth_code", AccountService.md5(appId + u.name + System.nanoTime()).substring(0, 20));
        }
        return AccountService.result(AccountService.CODE_OK, "", body);
    }

    /** The session of a signed-session request: sign is MD5 of the other sorted parameters under the session key. */
    private Session checkSession(Map<String, String> p) {
        Session s = mSessions.get(p.get("session_id"));
        String sign = p.get("sign");
        if (s == null || sign == null || !s.user.name.equals(p.get("user_name"))) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!e.getKey().equals("sign")) {
                sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, s.keys.getPrivate());
            String md5 = new String(rsa.doFinal(Base64.getDecoder().decode(sign)), StandardCharsets.UTF_8);
            return md5.equals(AccountService.md5(sb.toString())) ? s : null;
        } catch (Exception e) {
            return null;
        }
    }

    private AccountService.User byPhone(String phone) {
        for (AccountService.User u : mAccounts.mUsers.values()) {
            if (phone != null && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    private AccountService.User userForPhone(String phone) {
        AccountService.User u = byPhone(phone);
        if (u == null) {
            u = newUser("手机用户" + phone.substring(phone.length() - 4));
            u.phone = phone;
        }
        return u;
    }

    private AccountService.User newUser(String nick) {
        AccountService.User u = new AccountService.User();
        u.name = "k12_" + (10000 + mAccounts.mUsers.size() + 1);
        u.nick = nick;
        u.zyeid = "";
        mAccounts.mUsers.put(u.name, u);
        return u;
    }

    /** A login: new key and token for the user, a new session, the token that carries it. */
    private JSONObject loginReply(AccountService.User u, Map<String, String> p, String pcodeSid) throws JSONException {
        u.key = "ku" + Long.toHexString(mRandom.nextLong());
        u.token = "kt" + Long.toHexString(mRandom.nextLong());
        Session s = new Session();
        s.user = u;
        s.keys = newKeyPair(512);
        String sessionId = "zs" + Long.toHexString(mRandom.nextLong());
        mSessions.put(sessionId, s);
        JSONObject session = new JSONObject();
        String device = p.get("device");
        JSONArray devices = new JSONArray();
        if (device != null && !device.trim().isEmpty()) {
            devices.put(AccountService.md5(device.trim()).substring(0, 10));
        }
        session.put("flag", devices.length() == 0 ? 1 : 0);
        session.put("device_list", devices);
        session.put("session_id", sessionId);
        session.put("rsa_public_key", Base64.getEncoder().encodeToString(s.keys.getPublic().getEncoded()));
        JSONObject token = new JSONObject();
        try {
            String desKey = String.valueOf(10000000 + mRandom.nextInt(89999999));
            token.put("DesKey", Base64.getEncoder().encodeToString(rsaPrivate(mServerKeys.getPrivate(), desKey)));
            token.put("Data", Base64.getEncoder().encodeToString(
                    des(Cipher.ENCRYPT_MODE, desKey, session.toString().getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        JSONObject body = new JSONObject();
        body.put("userName", u.name).put("reg_type", u.regType).put("nick", u.nick).put("avatar", "")
                .put("phone", u.phone).put("k", u.key).put("t", u.token).put("token", token.toString());
        if (pcodeSid != null) {
            body.put("pcode_sid", pcodeSid);
        }
        return AccountService.result(AccountService.CODE_OK, "", body);
    }

    /**
     * The reading-experience sync (/zyuc/api/exp/upload and /down, signed URLs with the user as "usr"): an
     * upload is DES ("XXXXXXXX", the app's key) of zlib of {userName, orderId, records: [{bookId, seconds}]},
     * answered the same way with {nextOrderId, intervalSecond, status: 1}; it adds a point a minute read. The
     * download is the user's {experience, books, minutes} as JSON.
     */
    void handleExperience(HttpExchange ex) throws java.io.IOException {
        Map<String, String> p = StandInServer.parseParams(ex.getRequestURI().getRawQuery(), false);
        byte[] body = StandInServer.readBody(ex);
        byte[] reply;
        synchronized (this) {
            AccountService.User u = AccountService.signed(p) ? mAccounts.find(p.get("usr")) : null;
            if (u == null) {
                StandInServer.send(ex, 403, "text/plain", "no user".getBytes(StandardCharsets.UTF_8));
                return;
            }
            try {
                JSONObject exp = mExperience.containsKey(u.name) ? new JSONObject(mExperience.get(u.name))
                        : new JSONObject().put("experience", 0).put("books", 0).put("minutes", 0).put("bookIds", new JSONArray());
                if (ex.getRequestURI().getPath().endsWith("/upload")) {
                    java.util.zip.Inflater inflater = new java.util.zip.Inflater();
                    inflater.setInput(des(Cipher.DECRYPT_MODE, "XXXXXXXX", body));
                    java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    while (!inflater.finished()) {
                        raw.write(buf, 0, inflater.inflate(buf));
                    }
                    JSONArray records = new JSONObject(raw.toString("UTF-8")).getJSONArray("records");
                    JSONArray ids = exp.getJSONArray("bookIds");
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject r = records.getJSONObject(i);
                        int minutes = (int) (r.optLong("seconds") / 60);
                        exp.put("minutes", exp.getInt("minutes") + minutes).put("experience", exp.getInt("experience") + minutes);
                        if (!ids.toString().contains("\"" + r.optString("bookId") + "\"")) {
                            ids.put(r.optString("bookId"));
                        }
                    }
                    exp.put("books", ids.length());
                    mExperience.put(u.name, exp.toString());
                    String answer = new JSONObject().put("nextOrderId", "o" + Long.toHexString(mRandom.nextLong()))
                            .put("intervalSecond", 10).put("status", 1).toString();
                    java.util.zip.Deflater deflater = new java.util.zip.Deflater();
                    deflater.setInput(answer.getBytes(StandardCharsets.UTF_8));
                    deflater.finish();
                    java.io.ByteArrayOutputStream packed = new java.io.ByteArrayOutputStream();
                    while (!deflater.finished()) {
                        packed.write(buf, 0, deflater.deflate(buf));
                    }
                    reply = des(Cipher.ENCRYPT_MODE, "XXXXXXXX", packed.toByteArray());
                } else {
                    reply = exp.toString().getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                StandInServer.send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        StandInServer.send(ex, 200, "application/octet-stream", reply);
    }

    private static byte[] rsaPrivate(PrivateKey key, String text) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        return rsa.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] des(int mode, String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return cipher.doFinal(data);
    }

    /** Sessions get short keys: they only sign MD5 sums, and are made at every login. */
    private static KeyPair newKeyPair(int bits) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(bits);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
