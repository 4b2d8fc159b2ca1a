package com.torbedor.iReader.plugin.dync;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.lang.reflect.Method;

/**
 * Pages by URL: "page://<plug-in id>/<page>". The app's own pages are under the id "main"
 * (getPageUrl): a fragment of the app opens in the activity's cover fragments, an activity is
 * started. Any other id names a plug-in's page, which only the plug-in holds: it gets the plug-in
 * loading page. A web address (http, https) opens in WebFragment.
 */
public class PluginLauncher {

    public static final String SCHEME = "page://";
    public static final String MAIN = "main";
    private static final String TAG = "PluginLauncher";
    /**
     * Searched in order. The first package with a class of that simple name wins, so two pages
     * with the same name resolve to the earlier package.
     */
    private static final String[] PACKAGES = {"com.torbedor.iReader.ui.fragment.", "com.torbedor.iReader.ui.activity.",
            "com.torbedor.iReader.cloud3.ui.", "com.torbedor.iReader.online.ui.booklist.detail.",
            "com.torbedor.iReader.online.ui."};

    /** The base of a plug-in's page URLs. */
    public static String getPluginPrefix(String pluginId) {
        return SCHEME + pluginId;
    }

    /** The URL of the app's own page of that name. */
    public static String getPageUrl(String pageName) {
        return getPluginPrefix(MAIN) + "/" + pageName;
    }

    public static boolean isPageUrl(String url) {
        return url != null && url.startsWith(SCHEME);
    }

    /** A web page's address (http or https), which opens in WebFragment. */
    public static boolean isWebUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static String getPluginId(String url) {
        return isPageUrl(url) ? Uri.parse(url).getHost() : null;
    }

    public static String getPageName(String url) {
        if (!isPageUrl(url)) {
            return null;
        }
        String path = Uri.parse(url).getPath();
        // Leading slashes are stripped. A URL without a path gives an empty name, which
        // findPageClass refuses.
        return path == null ? "" : path.replaceFirst("^/+", "");
    }

    /** The app's class of that simple name, or null. */
    static Class<?> findPageClass(String name) {
        // Only simple class names are looked up; "a/b" is refused before any lookup.
        if (TextUtils.isEmpty(name) || name.contains("/")) {
            return null;
        }
        for (String p : PACKAGES) {
            try {
                return Class.forName(p + name);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        return null;
    }

    /**
     * The fragment for a page URL with its arguments: the app's own fragment, or the plug-in
     * loading page for a plug-in's page; null when the URL names no fragment.
     */
    public static BaseFragment createFragment(String url, Bundle args) {
        if (isWebUrl(url)) {
            // Copied so the caller's bundle does not get the URL key.
            Bundle b = args == null ? new Bundle() : new Bundle(args);
            b.putString(WebFragment.ARG_URL, url);
            return WebFragment.newInstance(b);
        }
        String id = getPluginId(url);
        if (id == null) {
            return null;
        }
        if (!MAIN.equals(id)) {
            Bundle b = args == null ? new Bundle() : new Bundle(args);
            // The page URL goes under "url" alongside the caller's arguments, in a copy of the
            // bundle.
            b.putString("url", url);
            return LoadPluginFragment.newInstance(b);
        }
        Class<?> c = findPageClass(getPageName(url));
        // Activities and other classes give null here; startFragment starts activities before it
        // gets this far.
        if (c == null || !BaseFragment.class.isAssignableFrom(c)) {
            return null;
        }
        try {
            BaseFragment f;
            // Tries a static newInstance(Bundle) first, then newInstance(), then the no-argument
            // constructor. With the Bundle factory, a null args becomes an empty Bundle.
            Method m = staticMethod(c, Bundle.class);
            if (m != null) {
                f = (BaseFragment) m.invoke(null, args == null ? new Bundle() : args);
            } else {
                m = staticMethod(c);
                f = (BaseFragment) (m != null ? m.invoke(null) : c.newInstance());
                if (args != null) {
                    f.setArguments(args);
                }
            }
            return f;
        } catch (Exception e) {
            LOG.E(TAG, "createFragment " + url, e);
            return null;
        }
    }

    private static Method staticMethod(Class<?> c, Class<?>... params) {
        try {
            Method m = c.getMethod("newInstance", params);
            // Only a factory declared to return a Fragment counts; getMethod finds public methods
            // only, inherited ones included.
            return Fragment.class.isAssignableFrom(m.getReturnType()) ? m : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static boolean startFragment(Activity activity, String url, Bundle args) {
        // A request code of -1 asks for no result.
        return startFragment(activity, url, args, -1, true);
    }

    /**
     * Opens the page: a fragment on top of the activity's cover fragments (an activity that has
     * none gets the page activity), an activity of the app by intent. False when the URL names no
     * page.
     */
    public static boolean startFragment(Activity activity, String url, Bundle args, int requestCode, boolean anim) {
        // && binds tighter: the call is refused when there is no activity, or when the URL is
        // neither a page nor a web URL.
        if (activity == null || !isPageUrl(url) && !isWebUrl(url)) {
            return false;
        }
        if (MAIN.equals(getPluginId(url))) {
            Class<?> c = findPageClass(getPageName(url));
            // An app activity is started directly, whatever kind the current activity is.
            if (c != null && Activity.class.isAssignableFrom(c)) {
                Intent intent = new Intent(activity, c);
                if (args != null) {
                    intent.putExtras(args);
                }
                activity.startActivityForResult(intent, requestCode);
                return true;
            }
        }
        // Only an ActivityBase has cover fragments; other activities pass the URL to
        // ActivityOnline as the "url" extra.
        if (!(activity instanceof ActivityBase)) {
            Intent intent = new Intent(activity, ActivityOnline.class);
            if (args != null) {
                intent.putExtras(args);
            }
            intent.putExtra("url", url);
            activity.startActivityForResult(intent, requestCode);
            return true;
        }
        BaseFragment f = createFragment(url, args);
        if (f == null) {
            LOG.E(TAG, "no page for " + url);
            return false;
        }
        ((ActivityBase) activity).getCoverFragmentManager().startFragmentForResult(f, requestCode);
        return true;
    }
}
