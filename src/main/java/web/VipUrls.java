package web;

import com.torbedor.iReader.app.URL;

/** The VIP pages' addresses on the app's server. */
public class VipUrls {
    /**
     * Built once, when the class loads, from URL.URL_BASE_PHP as it is then.
     */
    public static final String VIP_CENTER = URL.URL_BASE_PHP + "/zytc/public/index.php?ca=FreeVip.Index";
}
