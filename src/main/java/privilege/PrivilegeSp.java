/*
 * Static read and write wrappers over SPHelper, one pair per key in PrivilegeConstants. Absent
 * values read as "" for strings and 0 for status, which makes an unset user look inactive with no
 * URLs or expiry.
 */
package privilege;

import com.torbedor.iReader.DB.SPHelper;

public class PrivilegeSp {
    
    /**
     * Receives the encrypted string produced by PrivilegeRepository.saveExpireStamp, not the raw
     * seconds value.
     */
    public static void setExpireTimeStamp(String timeSeconds) {
        SPHelper.getInstance().setString(PrivilegeConstants.KEY_EXPIRE_TIME_STAMP, timeSeconds);
    }
    
    public static String getExpireTimeStamp() {
        return SPHelper.getInstance().getString(PrivilegeConstants.KEY_EXPIRE_TIME_STAMP, "");
    }
    
    public static void setStatus(int status) {
        SPHelper.getInstance().setInt(PrivilegeConstants.KEY_STATUS, status);
    }
    
    public static int getStatus() {
        return SPHelper.getInstance().getInt(PrivilegeConstants.KEY_STATUS, 0);
    }
    
    public static void setFullScreenOrderUrl(String url) {
        SPHelper.getInstance().setString(PrivilegeConstants.KEY_FULL_SCREEN_ORDER_URL, url);
    }
    
    public static String getFullScreenOrderUrl() {
        return SPHelper.getInstance().getString(PrivilegeConstants.KEY_FULL_SCREEN_ORDER_URL, "");
    }
    
    public static void setHalfScreenOrderUrl(String url) {
        SPHelper.getInstance().setString(PrivilegeConstants.KEY_HALF_SCREEN_ORDER_URL, url);
    }
    
    public static String getHalfScreenOrderUrl() {
        return SPHelper.getInstance().getString(PrivilegeConstants.KEY_HALF_SCREEN_ORDER_URL, "");
    }
    
    public static void setExpireDate(String date) {
        SPHelper.getInstance().setString(PrivilegeConstants.KEY_EXPIRE_TIME_DATE, date);
    }
    
    public static String getExpireDate() {
        return SPHelper.getInstance().getString(PrivilegeConstants.KEY_EXPIRE_TIME_DATE, "");
    }
}
