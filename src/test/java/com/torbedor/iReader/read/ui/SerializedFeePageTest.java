package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountFlowsTest;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Config.ConfigMgr;

import ct.PermissionChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import privilege.PrivilegeManager;
import server.StandInServer;
import support.Reader;
import support.Screens;

/**
 * The fee page in the reader: a serialized book's chapter for sale, reached while the page scrolls (a mode of
 * the privilege, which the test's own setVip gives), shows its fee page in its place with the server's pre-read text,
 * its price and buy buttons, and opens its order page; back from the unpaid order, the fee page stays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SerializedFeePageTest {

    @Test
    public void chapterForSaleShowsItsFeePageWhileScrolling() throws Exception {
        StandInServer server = StandInServer.startShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        AccountFlowsTest.signInByPhone(server, "13800000019");
        // The privilege expires one hour from now (the time is in seconds).
        server.accounts.setVip(Account.getInstance().getUserName(), 1, System.currentTimeMillis() / 1000 + 3600, "2099-01-01");
        PrivilegeManager.getInstance().refresh();
        // The scrolling mode belongs to the privilege, so it is set only once the privilege is
        // available.
        Screens.waitFor(() -> PrivilegeManager.getInstance().isAvailable(true));
        ConfigMgr.getInstance().getReadConfig().changeTurnBookEffectTo(3);
        SerializedBookTest.onShelf("星河来信");
        // A controller rather than the activity, so the return from the order page can be driven
        // with pause and resume.
        ActivityController<Activity_BookBrowser_TXT> controller = Reader.readerFromShelf("星河来信");
        Activity_BookBrowser_TXT reader = controller.get();
        BookBrowserFragment fragment = Reader.fragment(reader);
        Screens.waitFor(() -> SerializedBookTest.page(fragment).contains("灯塔站"));
        OnlineChapterTest.readToEnd(fragment);
        Screens.waitFor(() -> SerializedBookTest.page(fragment).contains("手绘的星图"));
        OnlineChapterTest.readToEnd(fragment);

        // the chapter's download answers with its order: the order page opens over the fee page
        Screens.waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null);
        Intent order = shadowOf(reader).getNextStartedActivity();
        assertEquals(ActivityFee.class.getName(), order.getComponent().getClassName());
        assertTrue(fragment.layoutCore.isHtmlFeePageCur());
        // Pause then resume stands for coming back from the order page unpaid.
        controller.pause();
        controller.resume();

        // back from the unpaid order: the fee page with the chapter's title, the pre-read text (its "$1" as it is), its price and buttons
        Screens.waitFor(() -> SerializedBookTest.page(fragment).contains("第二封信来的时候"));
        String fee = SerializedBookTest.page(fragment);
        // The "$1" must appear literally, not replaced.
        assertTrue(fee, fee.contains("第三章 回信") && fee.contains("邮资 $1") && fee.contains("未完待续") && fee.contains("15阅饼 购买本章") && fee.contains("批量购买"));
        // Index 2, the third chapter: the fee page stands in the chapter's place.
        assertEquals(2, OnlineChapterTest.chapter(fragment));
        // The unbought chapter is never downloaded.
        assertFalse(new File(PATH.getSerializedEpubChapPathName(SerializedBookTest.BOOK_ID, 3)).exists());
        OnlineChapterTest.screenshot(reader, null, "fee-page-in-reader");

        // its lines tapped from the bottom up: "批量购买" opens the order page of the chapters from this one on
        Intent batch = null;
        // Lines are tried from y = 1100 up to 400 in 20 px steps. The lowest line that starts an
        // activity is "批量购买".
        int y = 1100;
        for (; y > 400 && batch == null; y -= 20) {
            Reader.tap(reader, 600, y);
            batch = shadowOf(reader).getNextStartedActivity();
        }
        assertTrue(batch.getStringExtra("feeUrl"), batch.getStringExtra("feeUrl").contains("ca=Order.Pack&bid=8201&cid=3"));
        // "购买本章" asks the server for the chapter again: its order opens the order page of this chapter
        Intent buy = null;
        // The loop above ends 20 px above the batch line. The next 60 px up skips it, e.g. a hit
        // at 900 ends at 880, and the next scan starts at 820.
        for (y -= 60; y > 400 && buy == null; y -= 20) {
            Reader.tap(reader, 600, y);
            // "购买本章" asks the server first, so its order page starts only after an idle.
            Reader.idle(300);
            buy = shadowOf(reader).getNextStartedActivity();
        }
        assertEquals(ActivityFee.class.getName(), buy.getComponent().getClassName());
        assertTrue(FeeManager.getInstance().getFeeUrl(), FeeManager.getInstance().getFeeUrl().contains("ca=Order.Pack&bid=8201&cid=3"));
    }
}
