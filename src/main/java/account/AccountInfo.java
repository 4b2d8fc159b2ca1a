package account;

import org.json.JSONObject;

/**
 * What the Mine tab shows of the signed-in account: the user, the balance and the ad-free (VIP)
 * line, from the body of the server's mine info.
 */
public class AccountInfo {

    public User user;
    public Balance balance;
    public Vip vip;

    public static class User {
        public String name;
        public String nick;
        public String avatar;
    }

    public static class Balance {
        public int coin;
        public int voucher;
    }

    public static class Vip {
        public String desc;
        /** The ad-free order page. */
        public String url;
        /** The half-screen order page. */
        public String halfUrl;
        /** 1 while the ad-free privilege is on; it ends at expireTime (seconds), shown as expireDate. */
        public int status;
        public long expireTime;
        public String expireDate;
    }

    /** The info in a mine-info body {userInfo{userName, nick, avatar, vipInfo{desc, url, halfScreenUrl, vipType, vipExpire, expireDate}}, balance{coin, voucher}}; null without userInfo. */
    public static AccountInfo fromJson(JSONObject body) {
        // A null body or one without userInfo gives null, so a caller can tell "no account info"
        // from an account with empty fields.
        JSONObject userInfo = body == null ? null : body.optJSONObject("userInfo");
        if (userInfo == null) {
            return null;
        }
        AccountInfo info = new AccountInfo();
        info.user = new User();
        info.user.name = userInfo.optString("userName");
        info.user.nick = userInfo.optString("nick");
        info.user.avatar = userInfo.optString("avatar");
        // Without a balance object, coin and voucher stay 0; balance itself is never null.
        info.balance = new Balance();
        JSONObject balance = body.optJSONObject("balance");
        if (balance != null) {
            info.balance.coin = balance.optInt("coin");
            info.balance.voucher = balance.optInt("voucher");
        }
        info.vip = new Vip();
        // Without vipInfo the VIP line is empty strings and zeros (status 0, expireTime 0), so vip
        // and its fields are never null here.
        JSONObject vipInfo = userInfo.optJSONObject("vipInfo");
        info.vip.desc = vipInfo == null ? "" : vipInfo.optString("desc");
        info.vip.url = vipInfo == null ? "" : vipInfo.optString("url");
        info.vip.halfUrl = vipInfo == null ? "" : vipInfo.optString("halfScreenUrl");
        info.vip.status = vipInfo == null ? 0 : vipInfo.optInt("vipType");
        info.vip.expireTime = vipInfo == null ? 0 : vipInfo.optLong("vipExpire");
        info.vip.expireDate = vipInfo == null ? "" : vipInfo.optString("expireDate");
        return info;
    }
}
