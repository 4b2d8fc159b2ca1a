/*
 * Holds one snapshot of a user's privilege: the status code, the two purchase-page URLs, the
 * expiry as Unix seconds, and an expiry date string. The repository fills it from storage, and
 * fromJson builds it from the server's vipInfo object. The repository compares two snapshots field
 * by field to decide what to persist.
 */
package privilege;

import org.json.JSONObject;

public class PrivilegeData {
    /**
     * Only the value equal to PrivilegeConstants.STATUS_ACTIVE (1) counts as active in the
     * repository. Any other value is treated as inactive.
     */
    private int status; //0未开通 1已开通
    private String halfScreenOrderUrl;//半屏购买页
    private String fullScreenOrderUrl;//全屏购买页
    /**
     * Compared against server time in milliseconds divided by 1000. It reads as -1 when the stored
     * encrypted stamp is missing or cannot be decrypted.
     */
    private long expireTime; //unix timestamp second
    private String expireDate;
    
    public PrivilegeData() {
    }
    
    public PrivilegeData(int status, String mHalfScreenOrderUrl, String fullScreenOrderUrl, long privilegeExpireTime, String privilegeExpireDate) {
        this.status = status;
        this.halfScreenOrderUrl = mHalfScreenOrderUrl;
        this.fullScreenOrderUrl = fullScreenOrderUrl;
        this.expireTime = privilegeExpireTime;
        this.expireDate = privilegeExpireDate;
    }
    
    /**
     * Returns null for a null object. Absent keys take the opt defaults: status 0 (inactive),
     * expiry 0 and date "". Each URL becomes "" unless one of its two keys is present.
     */
    public static PrivilegeData fromJson(JSONObject freeAdInfoObject) {
        PrivilegeData freeData = null;
        if (freeAdInfoObject != null) {
            freeData = new PrivilegeData();
            int vipType = freeAdInfoObject.optInt("vipType");
            freeData.setStatus(vipType);
            long freeAdExpire = freeAdInfoObject.optLong("vipExpire");
            freeData.setExpireTime(freeAdExpire);
            String expireDate = freeAdInfoObject.optString("expireDate");
            freeData.setExpireDate(expireDate);
            String freeAdUrl = "";
            // "url" wins over "fullScreen" when both are present. If neither is present the URL
            // stays "", and the repository later replaces it with URL_DEFAULT_MINE.
            if (freeAdInfoObject.has("url")) {
                freeAdUrl = freeAdInfoObject.optString("url");
            } else if (freeAdInfoObject.has("fullScreen")) {
                freeAdUrl = freeAdInfoObject.optString("fullScreen");
            }
            freeData.setFullScreenOrderUrl(freeAdUrl);
            String freeAdDialogUrl = "";
            // Same precedence for the half-screen page: "halfScreenUrl" first, then "halfScreen",
            // otherwise "".
            if (freeAdInfoObject.has("halfScreenUrl")) {
                freeAdDialogUrl = freeAdInfoObject.optString("halfScreenUrl");
            } else if (freeAdInfoObject.has("halfScreen")) {
                freeAdDialogUrl = freeAdInfoObject.optString("halfScreen");
            }
            freeData.setHalfScreenOrderUrl(freeAdDialogUrl);
        }
        return freeData;
    }
    
    public int getStatus() {
        return status;
    }
    
    public void setStatus(int mStatus) {
        this.status = mStatus;
    }
    
    public String getHalfScreenOrderUrl() {
        return halfScreenOrderUrl;
    }
    
    public void setHalfScreenOrderUrl(String mDialogOrderUrl) {
        this.halfScreenOrderUrl = mDialogOrderUrl;
    }
    
    public String getFullScreenOrderUrl() {
        return fullScreenOrderUrl;
    }
    
    public void setFullScreenOrderUrl(String mFullScreenOrderUrl) {
        this.fullScreenOrderUrl = mFullScreenOrderUrl;
    }
    
    public long getExpireTime() {
        return expireTime;
    }
    
    public void setExpireTime(long mPrivilegeExpireTime) {
        this.expireTime = mPrivilegeExpireTime;
    }
    
    public String getExpireDate() {
        return expireDate;
    }
    
    public void setExpireDate(String mPrivilegeExpireDate) {
        this.expireDate = mPrivilegeExpireDate;
    }
}
