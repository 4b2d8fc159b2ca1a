/*
 * Manages one process-wide signed-in account: it restores identity from SharedPreferences, a
 * CRC-checked backup file or older legacy storage, and persists every change back to those stores.
 * A server token JSON is decrypted in loadTokenJson to set the session id and per-session RSA key,
 * which then decide how request parameters are built and encrypted. Every identity change rebuilds
 * the cached query string and persists, with AccountNotifier told before and after user switches.
 * checkLoginState is the startup entry that restores both token and account; the builder methods
 * read the state it leaves.
 */
package com.torbedor.iReader.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ta.utdid2.device.UTDevice;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.Common;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AccountStore;
import com.torbedor.iReader.app.AppDgConfig;
import com.torbedor.iReader.app.AppSession;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.CipherUtil;
import com.torbedor.iReader.tools.CryptoUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.ParamEncryptor;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

import ct.PermissionChecker;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the signed-in user's identity and session state.
 *
 * Persists the account to SharedPreferences and backup files and builds
 * the parameter strings used for requests.
 */
public class Account {

    /**
     * Public key string kept as given; the methods shown encrypt and verify with
     * AppDgConfig.publicKey, not this field.
     */
    public static final String PUBLIC_KEY =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDFxo8kt6ftwFZ5QSXuVUOrQvYp4fLVQb3uK/sgYwuR0A+rYdp97UsrjVWGjUQBUhKvjhDcJ8MIY22FJ4y1m/qmbHAeNytfuP1pSnb34MEFV5tGUNvozAX/teuVARBLrlk9lql3ipJFKj0LWuZa7eHhX26OdyXDjuA+Xw0hkEuW2QIDAQAB";

    /**
     * Backup file under PATH.getBackupDir() holding "Key=value" lines, written by writeAccountFile
     * and parsed by loadAccountFile.
     */
    private static final String USER_DB_FILE = "ireader2.db";
    /**
     * Backup file holding the last login and the list of phone numbers used, kept as CRC-framed
     * JSON.
     */
    private static final String LOGIN_RECORD_FILE = "ireaderlg.db";
    /**
     * Used on both sides of the user name in computeSecretHash.
     */
    private static final String SIGN_SECRET = "YOUR_SIGN_SECRET";

    private static final int DATA_VERSION = 3;
    /**
     * Bit in the token's "flag" value; when set, the device-list check in loadTokenJson is
     * skipped.
     */
    private static final int DEVICE_CHECK_FLAG = 1;
    private static final long SESSION_TIMEOUT_MS = 120000L;

    /**
     * Lazily created in getInstance; all callers share this one object and its mutable state.
     */
    private static Account instance;

    /**
     * Cached result of rebuildQueryParams; null until that first runs, and stale if fields change
     * without a rebuild.
     */
    private String queryParams;
    /**
     * Set only from a token accepted by loadTokenJson and cleared by logout; hasSession requires
     * it and rsaPublicKey to be non-empty.
     */
    private String sessionId;
    /**
     * Per-session key from the token; signContent signs with it and encryptParams prefers it over
     * the app key.
     */
    private String rsaPublicKey;
    private AccountData accountData;
    private ArrayList<String> deviceList;
    private AccountUpdateListener listener;
    /**
     * Stays true until one checkLoginState call finds fewer missing permissions than are required;
     * after that the permission branch is not entered again.
     */
    private boolean needsPermissionCheck = true;
    /**
     * Starts true and is set from the restore result only once the permission check passes, so
     * before that isAccountStored reports true.
     */
    private boolean hasStoredAccount = true;

    private Account() {
        accountData = new AccountData();
    }

    /**
     * Creation is guarded by the class lock so concurrent first calls build a single instance; the
     * read after the block is unguarded.
     */
    public static Account getInstance() {
        synchronized (Account.class) {
            if (instance == null) {
                instance = new Account();
            }
        }
        return instance;
    }

    public String getUserId() {
        return accountData.userId;
    }

    public String getUserName() {
        return accountData.userName;
    }

    /**
     * Same value as getUserKey.
     */
    public String getUserK() {
        return accountData.userKey;
    }

    public String getNickKey() {
        return accountData.nickKey;
    }

    public String getToken() {
        return accountData.userToken;
    }

    public String getUserKey() {
        return accountData.userKey;
    }

    public String getZyeid() {
        return accountData.zyeid;
    }

    public String getUserType() {
        return accountData.userType;
    }

    public String getNickname() {
        return accountData.nickname;
    }

    public String getPhone() {
        return accountData.phone;
    }

    public String getBindWechat() {
        return accountData.bindWechat;
    }

    public String getBindQQ() {
        return accountData.bindQq;
    }

    public String getAvatar() {
        // Substitutes an empty string for a null avatar; the other getters return fields as
        // stored.
        return accountData.avatar == null ? "" : accountData.avatar;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Builds an authenticated request body.
     *
     * Returns {@code {"uid":"...","token":"..."}} on success, or {@code null}
     * if the user is not logged in, no session is available, or building fails.
     */
    public String buildAuthRequest(String appId) {
        // Nested JSON: data {appid, username, time} is encrypted with a random numeric key, the
        // key itself is encrypted with the app public key, and the plain data is signed with the
        // session key. The outer object pairs an MD5 uid of "appId&userName" with the token
        // serialized as a string.
        String result = null;
        if (isLoggedIn() && hasSession()) {
            try {
                SecureRandom crypto = new SecureRandom();
                JSONObject data = new JSONObject();
                data.put("appid", appId);
                data.put("username", getUserName());
                data.put("time", System.currentTimeMillis());
                String srcData = data.toString();
                String srcSign = signContent(srcData);
                // nextInt(89999999) yields 0..89999998, so the key is always an eight-digit number
                // from 10000000 to 99999998.
                String key = Integer.toString(crypto.nextInt(89999999) + 10000000);
                String key_t = CryptoUtil.encryptByPublicKey(key, AppDgConfig.publicKey);
                JSONObject token = new JSONObject();
                token.put("ver", 1);
                token.put("key", key_t);
                token.put("data", BASE64.encode(CipherUtil.encryptBytes(srcData.getBytes("UTF-8"), key)));
                token.put("sign", srcSign);
                JSONObject root = new JSONObject();
                root.put("uid", MD5.getMD5(appId + "&" + getUserName()));
                root.put("token", token.toString());
                result = root.toString();
            } catch (Throwable e) {
            }
        }
        // Any failure in JSON, encryption or signing is swallowed inside the try, leaving the null
        // result.
        return result;
    }

    /**
     * Computes MD5(secret + "&" + userName + "&" + secret), or {@code null}
     * when the user is not logged in.
     */
    public String computeSecretHash(String appId) {
        // appId does not enter the hash; for a logged-in user the result depends only on the user
        // name.
        String md5;
        if (isLoggedIn()) {
            String src = String.format("%s&%s&%s", SIGN_SECRET, getUserName(), SIGN_SECRET);
            md5 = MD5.getMD5(src);
        } else {
            md5 = null;
        }
        return md5;
    }

    /**
     * Both the session id and the session RSA key must be present; a token missing either leaves
     * the account without a session.
     */
    public boolean hasSession() {
        return !TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(rsaPublicKey);
    }

    /**
     * Appends "&usr=", then "&zysid=" only with a session and "&zyeid=" only when one is set. For
     * input "a=1" with session "S" and no zyeid it encrypts "a=1&usr=<name>&zysid=S" with the
     * session key; without a session it uses the app public key. Empty or null input returns null.
     */
    public String encryptParams(String seedRecryptString) {
        String result;
        if (TextUtils.isEmpty(seedRecryptString)) {
            result = null;
        } else {
            StringBuilder recryptString = new StringBuilder();
            recryptString.append(seedRecryptString);
            recryptString.append("&usr=").append(accountData.userName);
            if (hasSession()) {
                recryptString.append("&zysid=").append(sessionId);
            }
            if (hasZyeid()) {
                recryptString.append("&zyeid=").append(accountData.zyeid);
            }
            if (hasSession()) {
                result = ParamEncryptor.encryptWithKey(recryptString.toString(), rsaPublicKey);
            } else {
                result = ParamEncryptor.encryptWithPublicKey(recryptString.toString(), AppDgConfig.publicKey);
            }
        }
        return result;
    }

    public boolean isLoggedIn() {
        return accountData.isValid();
    }

    public boolean hasCredentials() {
        return accountData.hasKeys();
    }

    /**
     * Returns false only when the "checkRealName" flag is on and no phone is stored; every other
     * combination returns true.
     */
    public boolean needsRealNameCheck() {
        if (SPHelper.getInstance().getBoolean("checkRealName", false)
                && StringUtil.isEmpty(accountData.phone)) {
            return false;
        }
        return true;
    }

    public String getPhoneNumber() {
        return accountData.phone;
    }

    public boolean hasZyeid() {
        return !TextUtils.isEmpty(accountData.zyeid);
    }

    public boolean isAccountStored() {
        return hasStoredAccount;
    }

    /**
     * Token restore runs before account restore, but both always run. The callback gets (token
     * restored and account valid, account valid); note restoreToken reports true unless an
     * exception escapes loadTokenPrefs.
     */
    public void checkLoginState(Context ctx, LoginCheckCallback callback) {
        boolean hasToken = restoreToken(ctx);
        boolean hasAccount = restoreAccount(ctx);
        if (needsPermissionCheck) {
            String[] lostPermission = PermissionChecker.getLostPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
            // If at least as many permissions are missing as are required, the check stays pending
            // and hasStoredAccount keeps its current value.
            if (lostPermission != null && lostPermission.length >= PermissionChecker.REQUIRED_PERMISSIONS.length) {
            } else {
                needsPermissionCheck = false;
                hasStoredAccount = hasAccount;
            }
        }
        if (callback != null) {
            callback.onCheckResult(hasToken && hasAccount, hasAccount);
        }
    }

    /**
     * Outer JSON carries an RSA-encrypted, Base64 DES key and the Data payload encrypted with it.
     * The payload supplies the device list, optional flag, session id and session key. isRead is
     * true when the JSON came from local storage, so it is not written back; a fresh token (isRead
     * false) is stored in prefs "AT" and AccountStore slot 1.
     */
    public void loadTokenJson(String jsonStr, boolean isRead) {
        if (!TextUtils.isEmpty(jsonStr)) {
            boolean checkDeviceList = true;
            try {
                JSONObject json = new JSONObject(jsonStr);
                String desKey = json.getString(TokenJsonKeys.DES_KEY);
                String token = json.getString(TokenJsonKeys.DATA);
                byte[] desRSA = BASE64.decode(desKey);
                String key = CryptoUtil.rsaDecrypt(desRSA, AppDgConfig.publicKey);
                String tokenJson = CipherUtil.decryptString(token, key);
                JSONObject tokenJs = new JSONObject(tokenJson);
                // The list is replaced on each call; if parsing fails later it may be left partly
                // filled.
                deviceList = new ArrayList<String>();
                if (tokenJs.has(TokenJsonKeys.FLAG)) {
                    int flag = tokenJs.getInt(TokenJsonKeys.FLAG);
                    // Device checking stays on unless bit 1 is set; e.g. flag 3 gives 3 & 1 = 1,
                    // so checkDeviceList becomes false.
                    if ((flag & DEVICE_CHECK_FLAG) == 0) {
                        checkDeviceList = true;
                    } else {
                        checkDeviceList = false;
                    }
                }
                JSONArray devices = tokenJs.getJSONArray(TokenJsonKeys.DEVICE_LIST);
                int len = devices.length();
                for (int i = 0; i < len; i++) {
                    String item = devices.optString(i);
                    if (item != null) {
                        deviceList.add(item);
                    }
                }
                // The device fingerprint is the first ten characters of the MD5 of the trimmed
                // model number; a blank model leaves deviceMD5 null, which makes the token
                // acceptable.
                String modelNumber = DeviceInfor.mModelNumber;
                String deviceMD5 = null;
                if (!TextUtils.isEmpty(modelNumber)) {
                    modelNumber = modelNumber.trim();
                    if (!TextUtils.isEmpty(modelNumber)) {
                        deviceMD5 = MD5.getMD5(modelNumber);
                    }
                    if (!TextUtils.isEmpty(deviceMD5)) {
                        if (deviceMD5.length() <= 10) {
                            int i = deviceMD5.length();
                        }
                        // A hash shorter than ten characters would throw here and end up in the
                        // catch below, so the token is neither accepted nor cleared.
                        deviceMD5 = deviceMD5.substring(0, 10);
                    }
                }
                // Accepted when checking is off, no fingerprint exists, or the list contains it.
                // On rejection the stored token is erased, while sessionId and rsaPublicKey keep
                // whatever values they held before.
                if (!checkDeviceList || TextUtils.isEmpty(deviceMD5) || deviceList.contains(deviceMD5)) {
                    sessionId = tokenJs.getString(TokenJsonKeys.SESSION_ID);
                    rsaPublicKey = tokenJs.getString(TokenJsonKeys.RSA_PUBLIC_KEY);
                    if (!isRead) {
                        SPHelper.getInstance().setString("AT", json.toString());
                        AccountStore.saveToken(1, json.toString());
                    }
                } else {
                    SPHelper.getInstance().setString("AT", "");
                    AccountStore.clearToken(1);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null becomes an empty string so hasZyeid and saveToPrefs see a non-null value.
     */
    public void setZyeid(String zyeid) {
        if (zyeid == null) {
            accountData.zyeid = "";
        } else {
            accountData.zyeid = zyeid;
        }
        // Rebuilding before persisting makes the query string carry the new zyeid immediately.
        rebuildQueryParams();
        saveToPrefs(accountData);
        writeAccountFile(accountData);
    }

    /**
     * Listeners receive notifyUserChanging with the old name before any field changes and
     * notifyUserChanged only after prefs and the backup file are written.
     */
    public void updateUser(String userName, String userType) {
        String oldName = accountData.userName;
        AccountNotifier.getInstance().notifyUserChanging(oldName, userName);
        accountData.userName = userName;
        accountData.userType = userType;
        rebuildQueryParams();
        saveToPrefs(accountData);
        writeAccountFile(accountData);
        AccountNotifier.getInstance().notifyUserChanged(oldName, userName);
    }

    /**
     * Token processing must precede rebuildQueryParams so a newly accepted session id is placed
     * into the cached query string.
     */
    public void saveLoginData(String kUser, String kToken, String userAvatar, String userName,
            String userType, String userNick, String tokenJson, String phone) {
        String oldName = accountData.userName;
        AccountNotifier.getInstance().notifyUserChanging(oldName, userName);
        accountData.userKey = kUser;
        accountData.userToken = kToken;
        accountData.userName = userName;
        accountData.userType = userType;
        accountData.nickname = userNick;
        accountData.phone = phone;
        accountData.avatar = Util.convertAvatar(userAvatar);
        loadTokenJson(tokenJson, false);
        rebuildQueryParams();
        saveToPrefs(accountData);
        writeAccountFile(accountData);
        AccountNotifier.getInstance().notifyUserChanged(oldName, userName);
    }

    /**
     * copyFrom brings over the given data's fields before the explicit arguments overwrite name,
     * type, nickname and avatar.
     */
    public void saveAccountData(AccountData kAccountData, String userName, String userType,
            String userNick, String userAvatar, String tokenJson) {
        String oldName = accountData.userName;
        AccountNotifier.getInstance().notifyUserChanging(oldName, userName);
        accountData.copyFrom(kAccountData);
        accountData.userName = userName;
        accountData.userType = userType;
        accountData.nickname = userNick;
        accountData.avatar = Util.convertAvatar(userAvatar);
        loadTokenJson(tokenJson, false);
        rebuildQueryParams();
        saveToPrefs(accountData);
        writeAccountFile(accountData);
        AccountNotifier.getInstance().notifyUserChanged(oldName, userName);
    }

    /**
     * The stored avatar is the converted form while the comparison uses the raw argument, so a
     * changed avatar string triggers a save. Only profile fields are written; the query string is
     * not rebuilt.
     */
    public void updateProfile(String userNick, String userAvatar) {
        if (accountData.nickname.equals(userNick) && accountData.avatar.equals(userAvatar)) {
        } else {
            accountData.nickname = userNick;
            accountData.avatar = Util.convertAvatar(userAvatar);
            saveToPrefs(accountData);
            writeAccountFile(accountData);
        }
    }

    /**
     * Parses into the existing accountData in place and persists only to prefs; a parse error is
     * printed and skips both the save and the listener call.
     */
    public void updateFromJson(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                AccountData.fromJson(jsonStr, accountData);
                saveToPrefs(accountData);
                if (listener != null) {
                    listener.onAccountUpdate(accountData.nickKey, accountData.nickValue);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The backup file has no phone, QQ or WeChat line, so these three setters write prefs only.
     */
    public void setPhone(String phone) {
        accountData.phone = phone;
        saveToPrefs(accountData);
    }

    public void setBindQQ(String bindQQ) {
        accountData.bindQq = bindQQ;
        saveToPrefs(accountData);
    }

    public void setBindWechat(String bindWechat) {
        accountData.bindWechat = bindWechat;
        saveToPrefs(accountData);
    }

    /**
     * An empty uid or null type is recorded as an empty uid of type Phone, and such a record is
     * not added to the phone list.
     */
    public void saveLoginRecord(String uid, LoginType type) {
        if (TextUtils.isEmpty(uid) || type == null) {
            uid = "";
            type = LoginType.Phone;
        }
        try {
            String loginRecordFile = PATH.getBackupDir() + LOGIN_RECORD_FILE;
            JSONObject object = new JSONObject();
            object.put(LoginRecordKeys.UID, uid);
            // The type is stored by its enum ordinal, so reordering LoginType changes what older
            // records decode to.
            object.put(LoginRecordKeys.TYPE, type.ordinal());
            JSONArray phoneA = null;
            // Reads the previous record so the phone list accumulates across logins while "last"
            // is replaced each time.
            JSONObject lastRecord = readLoginRecordJson();
            if (lastRecord != null) {
                phoneA = lastRecord.optJSONArray(LoginRecordKeys.PHONES);
            }
            if (phoneA == null) {
                phoneA = new JSONArray();
            }
            if (type == LoginType.Phone && !TextUtils.isEmpty(uid)) {
                boolean newPhone = true;
                // Linear scan keeps the phone list free of duplicates; a repeated number is not
                // appended again.
                for (int i = 0; i < phoneA.length(); i++) {
                    if (uid.equals(phoneA.get(i))) {
                        newPhone = false;
                        break;
                    }
                }
                if (newPhone) {
                    phoneA.put(uid);
                }
            }
            JSONObject root = new JSONObject();
            root.put(LoginRecordKeys.LAST, object);
            root.put(LoginRecordKeys.PHONES, phoneA);
            byte[] dataBuf = root.toString().getBytes("utf-8");
            int bufSize = dataBuf.length;
            Common.FileSaveDataCRC(loginRecordFile, dataBuf, bufSize);
        } catch (Throwable e) {
            if (e != null) {
                e.printStackTrace();
            }
        }
    }

    public LoginRecord getLastLoginRecord() {
        return readLoginRecord();
    }

    /**
     * Starts at 1701 and multiplies by each byte of the name in the platform default charset,
     * wrapping on int overflow. Example: "a" (byte 97) gives 164997, and 164997 % 65535 = 33927.
     * An empty name yields 1701; a wrapped negative product gives a negative result down to
     * -65534.
     */
    public int getUserHash() {
        int key = 1701;
        byte[] name = getUserName().getBytes();
        for (int i = 0; i < name.length; i++) {
            key = key * name[i];
        }
        return key % 65535;
    }

    /**
     * Clears session and key material and the stored token, but keeps userName, userType and
     * userId. Listeners are told the new user is "" even though getUserName still returns the old
     * name.
     */
    public void logout() {
        String oldName = getUserName();
        AccountNotifier.getInstance().notifyUserChanging(oldName, "");
        rsaPublicKey = "";
        sessionId = "";
        accountData.userKey = "";
        accountData.userToken = "";
        AppSession.clearSession();
        SPHelper.getInstance().setString("UserKEN", "");
        SPHelper.getInstance().setString("AT", "");
        AccountStore.clearToken(1);
        // Rebuilds after clearing so the query string drops zysid, ku and kt.
        rebuildQueryParams();
        APP.setSwitchUser(true);
        AccountNotifier.getInstance().notifyUserChanged(oldName, "");
    }

    public String getQueryParams() {
        return queryParams;
    }

    /**
     * Signs with the session key, so calling it with no session passes an empty or null key to
     * CryptoUtil.sign.
     */
    public String signContent(String content) {
        return CryptoUtil.sign(content, rsaPublicKey);
    }

    public void onAccountInit() {
    }

    public void addAccountListener(IAccountChangeCallback listener) {
        AccountNotifier.getInstance().registerListener(listener);
    }

    public void removeAccountListener(IAccountChangeCallback listener) {
        AccountNotifier.getInstance().unregisterListener(listener);
    }

    public void setAccountListener(AccountUpdateListener callback) {
        listener = callback;
    }

    @SuppressLint("DefaultLocale")
    private String generateRequestId() {
        Calendar currTime = Calendar.getInstance();
        int currYear = currTime.get(Calendar.YEAR);
        int curryMonth = currTime.get(Calendar.MONTH) + 1;
        int curryDay = currTime.get(Calendar.DATE);
        int currHour = currTime.get(Calendar.HOUR_OF_DAY);
        int currMinute = currTime.get(Calendar.MINUTE);
        int currSecond = currTime.get(Calendar.SECOND);
        Random random = new Random(System.currentTimeMillis());
        int randomPart = Math.abs(random.nextInt()) % 1000000;
        return String.format("%02d%02d%02d%02d%02d%02d%06d", currYear%100, curryMonth, curryDay,
                currHour, currMinute, currSecond, randomPart);
    }

    private boolean restoreToken(Context ctx) {
        return loadTokenPrefs(ctx);
    }

    /**
     * Sources are tried in order: prefs, then the backup file, then legacy storage. The first
     * valid one is written to the stores it did not come from. Each step reuses the same object,
     * so fields left by an earlier failed step carry into the next.
     */
    private boolean restoreAccount(Context ctx) {
        AccountData data = new AccountData();
        loadFromPrefs(ctx, data);
        if (data.isValid()) {
            accountData = data;
            rebuildQueryParams();
            writeAccountFile(data);
            return true;
        }
        loadAccountFile(ctx, data);
        if (data.isValid()) {
            accountData = data;
            rebuildQueryParams();
            saveToPrefs(data);
            return true;
        }
        loadLegacyAccount(ctx, data);
        if (data.isValid()) {
            accountData = data;
            rebuildQueryParams();
            saveToPrefs(data);
            writeAccountFile(data);
            return true;
        }
        // With no valid account, the device id stands in as userId and an empty name replaces a
        // missing one. This guest state is still persisted, and false is returned.
        if (StringUtil.isEmpty(data.userId)) {
            data.userId = getDeviceId(ctx);
            if (TextUtils.isEmpty(data.userId)) {
                data.userId = "ffffffffffffffffffffffff";
            }
        }
        if (StringUtil.isEmpty(data.userName)) {
            data.userName = "";
        }
        accountData = data;
        rebuildQueryParams();
        saveToPrefs(data);
        writeAccountFile(data);
        return false;
    }

    /**
     * Each field goes to its own prefs key. zyeid is saved as JSON paired with the current user
     * name, transformed by Common.DataEncode keyed on the IMEI hash, then Base64 encoded.
     * loadFromPrefs reverses this with the same key.
     */
    private boolean saveToPrefs(AccountData data) {
        SPHelper.getInstance().setString("Userk", data.userKey);
        SPHelper.getInstance().setString("UserNickk", data.nickKey);
        SPHelper.getInstance().setString("UserKEN", data.userToken);
        SPHelper.getInstance().setString("UserName", data.userName);
        SPHelper.getInstance().setString("UserType", data.userType);
        SPHelper.getInstance().setString("UserID", data.userId);
        SPHelper.getInstance().setString("Nickname", data.nickname);
        SPHelper.getInstance().setString("UserAvatar", data.avatar);
        SPHelper.getInstance().setString("UserPhone", data.phone);
        SPHelper.getInstance().setString("UserWechat", data.bindWechat);
        SPHelper.getInstance().setString("UserQQ", data.bindQq);
        if (data.zyeid != null) {
            try {
                JSONObject zyeidObj = new JSONObject();
                zyeidObj.put(ZyeidJsonKeys.USER, data.userName);
                zyeidObj.put(ZyeidJsonKeys.ZYEID, data.zyeid);
                byte[] dataBuf = zyeidObj.toString().getBytes("utf-8");
                Common.DataEncode(dataBuf, dataBuf.length, DeviceInfor.getIMEI().hashCode());
                String str = BASE64.encode(dataBuf);
                SPHelper.getInstance().setString("UserZy", str);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Returns false when storage is not ready or encoding fails. Five CRLF-separated lines are
     * written whose positions loadAccountFile relies on: name at 0, type at 2, zyeid at 4.
     */
    private boolean writeAccountFile(AccountData data) {
        boolean saved = false;
        if (!StorageUtil.isStorageReady()) {
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("UserName=" + data.userName + "\r\n");
            sb.append("Password=" + "123456" + "\r\n");
            sb.append("UserType=" + data.userType + "\r\n");
            sb.append("UserID=" + data.userId + "\r\n");
            sb.append("ZyEid=" + data.zyeid);
            String accountPathName = PATH.getBackupDir() + USER_DB_FILE;
            byte[] buffer;
            try {
                buffer = sb.toString().getBytes("utf-8");
            } catch (UnsupportedEncodingException e1) {
                LOG.E("account", "getBytes error");
                return false;
            }
            try {
                // A negative save result deletes the partly written file, yet saved is still set
                // true.
                if (Common.FileSaveDataCRC(accountPathName, buffer, buffer.length) < 0) {
                    FILE.delete(accountPathName);
                }
                saved = true;
            } catch (Throwable e1) {
                if (e1 != null) {
                    e1.printStackTrace();
                }
                return saved;
            }
        }
        return saved;
    }

    /**
     * Prefs take priority; when "AT" is empty the AccountStore slot 1 copy is used and copied back
     * into prefs. The token is then processed with isRead true.
     */
    private boolean loadTokenPrefs(Context ctx) {
        boolean loaded = true;
        try {
            String tokenStr = SPHelper.getInstance().getString("AT", "");
            if (StringUtil.isEmpty(tokenStr) && AccountStore.hasToken(1)) {
                tokenStr = AccountStore.loadToken(1);
                if (!StringUtil.isEmpty(tokenStr)) {
                    SPHelper.getInstance().setString("AT", tokenStr);
                }
            }
            loadTokenJson(tokenStr, true);
        } catch (Throwable e) {
            e.printStackTrace();
            loaded = false;
        }
        return loaded;
    }

    /**
     * Returns null when the file is absent or unreadable, has no "last" object, or its uid is
     * empty.
     */
    private LoginRecord readLoginRecord() {
        LoginRecord record = null;
        int type = 0;
        String uid = null;
        JSONObject root = readLoginRecordJson();
        if (root != null) {
            JSONObject last = root.optJSONObject(LoginRecordKeys.LAST);
            if (last != null) {
                uid = last.optString(LoginRecordKeys.UID);
                type = last.optInt(LoginRecordKeys.TYPE);
            }
            if (!TextUtils.isEmpty(uid)) {
                record = new LoginRecord(uid, type);
            }
        }
        return record;
    }

    private JSONObject readLoginRecordJson() {
        JSONObject object;
        String loginRecordFile = PATH.getBackupDir() + LOGIN_RECORD_FILE;
        // The payload is taken as the file size minus two bytes; files of two bytes or less count
        // as absent.
        int dataLength = (int) FILE.getSize(loginRecordFile);
        if (dataLength <= 2) {
            object = null;
        } else {
            dataLength -= 2;
            byte[] data = new byte[dataLength];
            Common.FileLoadDataCRC(loginRecordFile, data, dataLength);
            try {
                String jsonStr = new String(data, "utf-8");
                object = new JSONObject(jsonStr);
            } catch (Throwable ex) {
                ex.printStackTrace();
                object = null;
            }
        }
        return object;
    }

    private void loadLegacyAccount(Context ctx, AccountData acData) {
        // The legacy file name is built from the Java hashCode of a fixed string, which is stable
        // across runs.
        String filePathName = PATH.getBackupDir() + "iReader_user".hashCode() + ".db";
        SharedPreferences sp = ctx.getSharedPreferences("IREADER_USER_REQ_INFOR", APP.getPreferenceMode());
        acData.userName = sp.getString("USER_NAME", "");
        acData.userType = sp.getString("USER_TYPE", "");
        PreferenceManager.getDefaultSharedPreferences(ctx);
        acData.userId = getDeviceId(ctx);
        // Stops as soon as the stored name and type plus device id form a valid account.
        if (acData.isValid()) {
            return;
        }
        String idPathName = StorageUtil.getRootDir() + "RMS/iReader_id.rms";
        // Only an exactly 18-byte id file is used, and only when no device id was obtained; bytes
        // 4 to 17 become the user id.
        if (acData.userId.length() == 0 && FILE.getSize(idPathName) == 18) {
            byte[] id = new byte[18];
            if (FILE.readData(idPathName, 0, 18, id, 0)) {
                try {
                    acData.userId = new String(id, 4, 14, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!FILE.isExist(filePathName)) {
            return;
        }
        BufferedReader lineReader = null;
        try {
            lineReader = new BufferedReader(new FileReader(filePathName));
            while (true) {
                String line = lineReader.readLine();
                if (line == null) {
                    break;
                }
                // Scans line by line for tag-wrapped values; the <Rgt> tag is checked only on
                // lines without a <username> tag, and later matches overwrite earlier ones.
                int start = line.indexOf("<username>");
                int end = line.indexOf("</username>");
                if (start >= 0 && end >= 0) {
                    acData.userName = line.substring("<username>".length() + start, end);
                } else {
                    int start1= line.indexOf("<Rgt>");
                    int end1 = line.indexOf("</Rgt>");
                    if (start1 >= 0 && end1 >= 0) {
                        acData.userType = line.substring("<Rgt>".length() + start1, end1);
                    }
                }
            }
        } catch (Throwable e1) {
            LOG.E("ireader2", "loadFromExpireVersion file error");
        }
        // The reader is closed after the loop whether or not reading failed; close errors are
        // ignored.
        if (lineReader != null) {
            try {
                lineReader.close();
            } catch (Throwable e1) {
            }
        }
    }

    private void loadAccountFile(Context ctx, AccountData acData) {
        if (!StorageUtil.isStorageReady()) {
        } else {
            String accountPathName = PATH.getBackupDir() + USER_DB_FILE;
            int dataLength = (int) FILE.getSize(accountPathName);
            if (dataLength > 2) {
                dataLength -= 2;
                byte[] data = new byte[dataLength];
                try {
                    // A negative load result abandons parsing; an exception is only printed, and
                    // parsing goes on with the buffer as it is.
                    int res = Common.FileLoadDataCRC(accountPathName, data, dataLength);
                    if (res < 0) {
                        return;
                    }
                } catch (Throwable e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                }
                String text;
                try {
                    text = new String(data, "utf-8");
                } catch (UnsupportedEncodingException e1) {
                    return;
                }
                // Needs at least four lines; each value is the text after the first '=' (character
                // 61). userId comes from the device, not the file, and zyeid is read only when
                // exactly five lines exist.
                String[] infoArray = text.split("\r\n");
                if (infoArray.length < 4) {
                } else {
                    acData.userName = infoArray[0].substring(infoArray[0].indexOf(61) + 1);
                    acData.userType = infoArray[2].substring(infoArray[2].indexOf(61) + 1);
                    acData.userId = getDeviceId(ctx);
                    if (infoArray.length == 5) {
                        acData.zyeid = infoArray[4].substring(infoArray[4].indexOf(61) + 1);
                    }
                }
            }
        }
    }

    private void loadFromPrefs(Context ctx, AccountData acData) {
        // userId always comes from the current device, not from prefs, so a device id change
        // changes the account id.
        acData.userId = getDeviceId(ctx);
        acData.userKey = SPHelper.getInstance().getString("Userk", "");
        acData.nickKey = SPHelper.getInstance().getString("UserNickk", "");
        acData.userToken = SPHelper.getInstance().getString("UserKEN", "");
        acData.userName = SPHelper.getInstance().getString("UserName", "");
        acData.userType = SPHelper.getInstance().getString("UserType", "");
        acData.nickname = SPHelper.getInstance().getString("Nickname", "");
        acData.avatar = SPHelper.getInstance().getString("UserAvatar", "");
        acData.phone = SPHelper.getInstance().getString("UserPhone", "");
        acData.bindWechat = SPHelper.getInstance().getString("UserWechat", "");
        acData.bindQq = SPHelper.getInstance().getString("UserQQ", "");
        String zyeid = SPHelper.getInstance().getString("UserZy", "");
        if (TextUtils.isEmpty(zyeid)) {
            return;
        }
        byte[] data = BASE64.decode(zyeid);
        if (data == null) {
            return;
        }
        try {
            // A decode exception is printed but parsing still goes on with the bytes as they are,
            // which then usually fail as JSON.
            Common.DataDecode(data, data.length, DeviceInfor.getIMEI().hashCode());
        } catch (Throwable e) {
            if (e != null) {
                e.printStackTrace();
            }
        }
        try {
            String zyeidJson = new String(data, "utf-8");
            JSONObject zyeidObj = new JSONObject(zyeidJson);
            String user = zyeidObj.optString(ZyeidJsonKeys.USER);
            String zyid = zyeidObj.optString(ZyeidJsonKeys.ZYEID);
            // The zyeid is kept only when it was saved for the same user name now loaded, so one
            // left by another account is dropped.
            if (user.equals(acData.userName)) {
                acData.zyeid = zyid;
            }
        } catch (Throwable e1) {
            if (e1 != null) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Picks one of three prefixes: session ("zysid="), else zyeid ("zyeid="), else none, in which
     * case the string starts with "&usr=". The credential keys ku and kt are appended only when
     * hasCredentials is true. The builder capacity is only a size hint.
     */
    private void rebuildQueryParams() {
        boolean hasK = hasCredentials();
        StringBuilder sb = new StringBuilder(hasK ? 135 : 96);
        if (hasSession()) {
            sb.append("zysid=").append(sessionId).append("&usr=").append(accountData.userName).append("&rgt=").append(accountData.userType).append("&p1=").append(accountData.userId);
        } else if (hasZyeid()) {
            sb.append("zyeid=").append(accountData.zyeid).append("&usr=").append(accountData.userName).append("&rgt=").append(accountData.userType).append("&p1=").append(accountData.userId);
        } else {
            sb.append("&usr=").append(accountData.userName).append("&rgt=").append(accountData.userType).append("&p1=").append(accountData.userId);
        }
        if (hasK) {
            sb.append("&ku=").append(accountData.userKey).append("&kt=").append(accountData.userToken);
        }
        queryParams = sb.toString();
    }

    /**
     * Key names inside the token JSON parsed by loadTokenJson; DES_KEY and DATA belong to the
     * outer object, the rest to the decrypted payload.
     */
    class TokenJsonKeys {

        static final String DES_KEY = "DesKey";
        static final String DATA = "Data";
        static final String FLAG = "flag";
        static final String DEVICE_LIST = "device_list";
        static final String SESSION_ID = "session_id";
        static final String RSA_PUBLIC_KEY = "rsa_public_key";
        static final int MAX_DEVICES = 10;
    }

    /**
     * Key names of the login record JSON: LAST holds UID and TYPE, PHONES holds the list of phone
     * numbers.
     */
    class LoginRecordKeys {

        public static final String UID = "uid";
        public static final String TYPE = "type";
        public static final String LAST = "last";
        public static final String PHONES = "phones";
    }

    /**
     * Key names of the zyeid JSON that saveToPrefs writes and loadFromPrefs checks against the
     * user name.
     */
    class ZyeidJsonKeys {

        public static final String USER = "user";
        public static final String ZYEID = "zyeid";
    }

    /**
     * URL-encodes the UTDevice id; any exception falls back to a fixed all-'f' string.
     */
    private String getDeviceId(Context ctx) {
        String result;
        try {
            result = Util.urlEncode(UTDevice.getUtdid(ctx));
        } catch (Throwable e) {
            e.printStackTrace();
            result = "ffffffffffffffffffffffff";
        }
        return result;
    }

    public interface AccountCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Requests the user-info URL; a response with code 200 logs out and reports success.
     */
    public HttpChannel requestUserInfo(final AccountCallback callback) {
        // Only string and error events reach the callback; an empty response string ends without
        // calling either method.
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle absHttpChannel, int eventType, Object data) {
            switch (eventType) {
                case HttpChannel.EVENT_STRING:
                    String result = (String) data;
                    if (!StringUtil.isEmpty(result)) {
                        try {
                            JSONObject object = new JSONObject(result);
                            int code = object.optInt("code");
                            // A code of 200 triggers APP.logout before onSuccess; any other code,
                            // or unparseable JSON, calls onFailure.
                            if (code == 200) {
                                APP.logout();
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } else if (callback != null) {
                                callback.onFailure();
                            }
                        } catch (JSONException e) {
                            if(callback != null) {
                                callback.onFailure();
                            }
                            e.printStackTrace();
                        }
                    }
                    break;
                case HttpChannel.EVENT_ERROR:
                    if (callback != null) {
                        callback.onFailure();
                    }
                    break;
            }
            }
        });
        // The request is issued before the channel is returned, so the listener set above must
        // already be in place.
        httpChannel.getUrlString(URL.appendURLParamNoSign(URL.URL_USER_INFOR));
        return httpChannel;
    }
}
