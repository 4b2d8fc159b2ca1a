/*
 * Names the storage keys, the page-type and status codes, and the fallback purchase URLs that are
 * shared by the storage wrapper, the repository and the manager.
 */
package privilege;

import com.torbedor.iReader.app.URL;

public class PrivilegeConstants {
    /**
     * 半屏购买页面
     */
    public static final int TYPE_HALF_SCREEN = 0;
    
    /**
     * 全屏购买页面
     */
    public static final int TYPE_FULL_SCREEN = 1;
    
    /**
     * 免广告失效
     */
    public static final int STATUS_INACTIVE = 0;
    
    /**
     * 免广告生效
     */
    public static final int STATUS_ACTIVE = 1;
    
    public static final String placeholder = "dddddddd";
    
    /**
     * Preference keys read and written by PrivilegeSp, one per stored privilege field. The
     * expire-time key holds an encrypted string, not a plain number.
     */
    public static final String KEY_EXPIRE_TIME_STAMP = "key_privilege_expire_time_stamp";
    public static final String KEY_EXPIRE_TIME_DATE = "key_privilege_expire_time_date";
    public static final String KEY_FULL_SCREEN_ORDER_URL = "key_privilege_full_screen_order_url";
    public static final String KEY_HALF_SCREEN_ORDER_URL = "key_privilege_half_screen_order_url";
    public static final String KEY_STATUS = "key_privilege_status";
    
    /**
     * The repository returns these fallbacks when the stored URL is empty: URL_DEFAULT_BOOK for
     * the half-screen page and URL_DEFAULT_MINE for the full-screen page.
     */
    public static final String URL_DEFAULT_BOOK = URL.URL_BASE_PHP + "/zytc/public/index.php?ca=FreeVip.Index&source=book";
    public static final String URL_DEFAULT_MINE = URL.URL_BASE_PHP + "/zytc/public/index.php?ca=FreeVip.Index&source=mine";
}
