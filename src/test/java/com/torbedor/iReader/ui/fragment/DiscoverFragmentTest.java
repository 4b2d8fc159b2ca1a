/*
 * Opens the discover tab through MainScreen against the shared StandInServer and finds each row by
 * the id in its LineItemData tag. It reads each row's private badge, right-text and icon fields by
 * reflection to check the badges the server asked for. The test taps one row and checks the page
 * it opens and its cleared text, taps a plug-in row, then opens the tab in a new activity to check
 * that only the tapped badge stays off.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.discover.LineItemData;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.discover.DiscoverItemLineView;
import com.vellelor.iReader.shiguang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/** The discover tab lists the server's rows with their badges; a tap opens the row's target and puts its badge away. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DiscoverFragmentTest {

    /**
     * Scans only the direct children of the content view and returns the first one whose tag is a
     * LineItemData with this id.
     */
    private static DiscoverItemLineView row(ActivityBookShelf shelf, String id) {
        ViewGroup content = (ViewGroup) shelf.findViewById(R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getTag() instanceof LineItemData
                    && id.equals(((LineItemData) content.getChildAt(i).getTag()).id)) {
                return (DiscoverItemLineView) content.getChildAt(i);
            }
        }
        // Returns null while the rows have not been built yet, which is what the waitFor checks
        // below wait on.
        return null;
    }

    /**
     * Reads the row's private showNewBadge flag; the row must not be null, or the reflection call
     * fails.
     */
    private static boolean newBadge(DiscoverItemLineView row) {
        return ReflectionHelpers.getField(row, "showNewBadge");
    }

    @Test
    public void discoverTabListsRowsWithBadgesAndOpensTargets() throws Exception {
        StandInServer server = StandInServer.startShared();
        MainScreen.grantPermissions();
        ActivityBookShelf shelf = MainScreen.open(ActivityBookShelf.TAB_DISCOVER);
        // The rows come from the server, so the test waits for the game row before checking the
        // others.
        MainScreen.waitFor(() -> row(shelf, "game") != null);
        // booklist carries the new badge, rank carries the right-hand text 本周新榜, and free has
        // neither.
        assertTrue(newBadge(row(shelf, "booklist")));
        assertEquals("本周新榜", ReflectionHelpers.getField(row(shelf, "rank"), "rightText"));
        assertFalse(newBadge(row(shelf, "free")));
        // The icon is loaded after the row is shown, so the screenshot waits until a
        // BitmapDrawable is in place.
        MainScreen.waitFor(() -> ReflectionHelpers.getField(row(shelf, "rank"), "iconDrawable") instanceof android.graphics.drawable.BitmapDrawable);
        MainScreen.screenshot(shelf, "DiscoverTab");

        // The ranking row opens its web page, and its badge is gone for good.
        row(shelf, "rank").performClick();
        // The row opens its page on the cover stack only after the looper runs.
        MainScreen.idle();
        BaseFragment top = shelf.getCoverFragmentManager().getTopFragment();
        assertTrue(top instanceof WebFragment);
        assertEquals(server.getBaseUrl() + "/zytc/public/index.php?ca=Store.Channel&id=rank",
                shadowOf(((WebFragment) top).getWebView()).getLastLoadedUrl());
        // Opening the row cleared its right-hand text at once, before the page is closed.
        assertEquals("", ReflectionHelpers.getField(row(shelf, "rank"), "rightText"));
        shelf.onBackPressed();
        MainScreen.idle();

        // A plug-in's page gets the plug-in loading page.
        row(shelf, "game").performClick();
        // The game row's target is a plug-in page, so the loading page is put on top instead of a
        // WebFragment.
        MainScreen.idle();
        assertTrue(shelf.getCoverFragmentManager().getTopFragment() instanceof LoadPluginFragment);
        shelf.onBackPressed();
        MainScreen.idle();

        // Shown again (a new start of the tab), the tapped badge stays off, the others stay on.
        ActivityBookShelf again = MainScreen.open(ActivityBookShelf.TAB_DISCOVER);
        // The new activity builds the rows again; the rank text is still empty, so the cleared
        // state was saved and not just held in the old view.
        MainScreen.waitFor(() -> row(again, "rank") != null);
        assertEquals("", ReflectionHelpers.getField(row(again, "rank"), "rightText"));
        assertTrue(newBadge(row(again, "booklist")));
    }
}
