/*
 * Drives the Mine tab through the ad-free row and checks the page that opens. The test starts the
 * shared server, grants permissions, signs in and opens the Mine tab, then clicks the row and
 * expects a WebFragment on top of the cover stack. The shadow web view only records the URL it was
 * asked to load, so `fetch` requests that page and its order action directly. Pressing back must
 * then leave the cover stack empty.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.iReader.shiguang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import server.StandInServer;

/** The Mine tab's ad-free row: a web URL through the page router opens WebFragment with the order page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WebFragmentTest {

    /**
     * Sends a GET when `form` is null, otherwise a POST whose body is `form` encoded as UTF-8, and
     * returns the response body decoded as UTF-8; a non-success status makes `getInputStream`
     * throw, which fails the test.
     */
    private static String fetch(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new java.net.URL(url).openConnection();
        if (form != null) {
            // Turning output on makes HttpURLConnection send a POST instead of a GET.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void adFreeRowOpensTheOrderPageWhoseBuyStaysUnpaid() throws Exception {
        StandInServer server = StandInServer.startShared();
        MainScreen.grantPermissions();
        MainScreen.signIn();
        ActivityBookShelf shelf = MainScreen.open(ActivityBookShelf.TAB_MINE);
        // Waits until the account row shows the signed-in text, so the click below lands on a
        // filled-in screen.
        MainScreen.waitFor(() -> MainScreen.shows(shelf.findViewById(R.id.me_list_item_account), "0阅饼/0代金券"));

        shelf.findViewById(R.id.me_list_item_vip).performClick();
        // Runs the click's posted main-thread work before the cover stack is read.
        MainScreen.idle();
        BaseFragment top = shelf.getCoverFragmentManager().getTopFragment();
        assertTrue(top instanceof WebFragment);
        String url = shadowOf(((WebFragment) top).getWebView()).getLastLoadedUrl();
        // Only the prefix is checked, so further query parameters after `source=mine` do not break
        // the match.
        assertTrue(url.startsWith(server.getBaseUrl() + "/zytc/public/index.php?ca=FreeVip.Index&source=mine"));
        String page = fetch(url, null);
        assertTrue(page.contains("ca=FreeVip.Order"));
        // POSTs the month offer to the order action; the reply must carry the unpaid status.
        assertTrue(fetch(server.getBaseUrl() + "/zytc/public/index.php?ca=FreeVip.Order", "offer=month")
                .contains("data-status=\"unpaid\""));

        shelf.onBackPressed();
        MainScreen.idle();
        // Back pops the only covering fragment, so no top fragment is left.
        assertEquals(null, shelf.getCoverFragmentManager().getTopFragment());
    }
}
