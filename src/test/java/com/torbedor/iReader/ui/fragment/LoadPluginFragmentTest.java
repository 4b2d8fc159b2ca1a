/*
 * Opens ActivityOnline with plug-in and page URLs and checks which page LoadPluginFragment shows.
 * When no plug-in is installed, the loading page shows its error view and a retry finds nothing.
 * An unknown page name finishes the activity, and a download of a plug-in that the server does not
 * have ends with the same not-found text.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.iReader.shiguang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A plug-in's page opens the plug-in loading page, whose retry finds no plug-in. */
@RunWith(RobolectricTestRunner.class)
public class LoadPluginFragmentTest {

    /**
     * Opens a page inside a plug-in that is not installed and checks the loading page, its retry
     * and the back key.
     */
    @Test
    public void pluginPageOpensLoadingPageAndRetrySaysNoPlugin() {
        // The URL is the plug-in's prefix followed by a page name, which routes to a plug-in page.
        String url = PluginLauncher.getPluginPrefix("pluginwebdiff_bookstore2") + "/SendGiftFragment";
        // The bookId extra is expected as an argument of the loading page, as the assert below
        // checks.
        Intent intent = new Intent().putExtra("url", url).putExtra("bookId", "12");
        ActivityOnline activity = Robolectric.buildActivity(ActivityOnline.class, intent).setup().get();

        BaseFragment top = activity.getCoverFragmentManager().getTopFragment();
        assertTrue(top instanceof LoadPluginFragment);
        // The intent's extras reach the loading page's arguments.
        assertEquals("12", top.getArguments().getString("bookId"));
        View error = top.getView().findViewById(R.id.error);
        TextView progress = (TextView) top.getView().findViewById(R.id.progress);
        // With no plug-in present, the error view is already visible right after setup, and the
        // progress text names the plug-in.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(progress.getText().toString().contains("pluginwebdiff_bookstore2"));

        // Retrying runs on the main looper, and afterwards the error view stays visible with the
        // 没有找到插件 text.
        error.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(progress.getText().toString().contains("没有找到插件"));

        // Back on the loading page finishes the whole activity, because it is the only page.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * A page name that no fragment matches finishes the activity, and a URL of another scheme is
     * refused by startFragment.
     */
    @Test
    public void pagesNoFragmentHoldsAreNotOpened() {
        ActivityOnline activity = Robolectric.buildActivity(ActivityOnline.class,
                new Intent().putExtra("url", PluginLauncher.getPageUrl("NoSuchFragment"))).setup().get();
        assertTrue(activity.isFinishing());
        // startFragment returns false for the ftp URL and puts nothing on the cover stack.
        assertFalse(PluginLauncher.startFragment(activity, "ftp://example.invalid/a", null));
        assertNull(activity.getCoverFragmentManager().getTopFragment());
    }

    @Test
    public void aPluginPackageThatTheServerLacksSaysNoPlugin() throws Exception {
        // The download below needs the shared server running.
        server.StandInServer.startShared();
        // The plug-in download is started before the page opens, so the loading page opens while a
        // download is already running.
        com.torbedor.iReader.fileDownload.FileDownloadManager.getInstance().downloadPlugin("plugin_nosuch");
        ActivityOnline activity = Robolectric.buildActivity(ActivityOnline.class,
                new Intent().putExtra("url", PluginLauncher.getPluginPrefix("plugin_nosuch") + "/Page")).setup().get();
        // The error view is taken from the loading page on top; the test waits until the failed
        // download shows it.
        View error = activity.getCoverFragmentManager().getTopFragment().getView().findViewById(R.id.error);
        support.Screens.waitFor(() -> error.getVisibility() == View.VISIBLE);
        TextView progress = (TextView) activity.getCoverFragmentManager().getTopFragment().getView().findViewById(R.id.progress);
        // The progress text names the plug-in that was not found.
        assertTrue(progress.getText().toString().contains("没有找到插件 plugin_nosuch"));
        // A failed download leaves the plug-in not installed.
        assertFalse(com.torbedor.iReader.plugin.PluginUtil.isInstalled("plugin_nosuch"));
    }
}
