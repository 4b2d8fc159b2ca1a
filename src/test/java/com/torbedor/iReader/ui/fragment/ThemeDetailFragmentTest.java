/*
 * Opens ThemeDetailFragment through PluginLauncher with a title, two preview URLs on the shared
 * server and the skin's download path, then drives its download button. For "green", the test
 * waits for a preview bitmap and downloads the skin. It records the button's text from progress to
 * the in-use label, then checks the theme mode, the reader's skin setting and the title bar
 * colour. For "broken", it expects the damaged-file toast, no unzipped skin file, the button back
 * at its download label and a skin path that does not name the broken skin.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.UI.UIDownloadRoundTextView;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.iReader.shiguang.R;

import ct.PermissionChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;
import support.Screens;

/** The skin detail, opened by its page URL: previews, the skin's download with its progress, applying it, and a broken skin. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ThemeDetailFragmentTest {
    /**
     * The shared server, which serves the preview images and the skin files.
     */
    private StandInServer server;
    /**
     * The main screen opened in setUp; every detail page is started on it as a cover fragment.
     */
    private ActivityBookShelf shelf;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.startShared();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        Device.init();
        // The current Device.APP_UPDATE_VERSION is stored under "iReader_version" after
        // Device.init and before the main screen opens.
        SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
        shelf = Screens.openMainScreen();
    }

    private ThemeDetailFragment open(String skin) {
        // Preview URLs follow /zyskin/<skin>_1.png and _2.png. For example, open("green") lists
        // .../zyskin/green_1.png and .../zyskin/green_2.png, and points the download at
        // FileDownloadConfig's full path for green.zip.
        ArrayList<String> previews = new ArrayList<>();
        previews.add(server.getBaseUrl() + "/zyskin/" + skin + "_1.png");
        previews.add(server.getBaseUrl() + "/zyskin/" + skin + "_2.png");
        Bundle args = new Bundle();
        args.putString(ThemeDetailFragment.ARG_TITLE, skin);
        args.putStringArrayList(ThemeDetailFragment.ARG_URL, previews);
        args.putString(ThemeDetailFragment.ARG_FILE_PATH, FileDownloadConfig.getDownloadFullPath(skin + ".zip"));
        // The assertion fails the test if the launcher does not start the page. After idling, the
        // new page is the top cover fragment.
        assertTrue(PluginLauncher.startFragment(shelf, PluginLauncher.getPageUrl("ThemeDetailFragment"), args));
        shadowOf(Looper.getMainLooper()).idle();
        return (ThemeDetailFragment) shelf.getCoverFragmentManager().getTopFragment();
    }

    @Test
    public void downloadsShowsProgressAndAppliesTheSkin() throws Exception {
        ThemeDetailFragment page = open("green");
        RecyclerView gallery = (RecyclerView) page.getView().findViewById(R.id.recyclerView);
        // A loaded preview is the first gallery row's ImageView holding a BitmapDrawable. A row
        // without an image yet does not count.
        Screens.waitFor(() -> gallery.getChildCount() > 0
                && ((ImageView) gallery.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        UIDownloadRoundTextView button = (UIDownloadRoundTextView) page.getView().findViewById(R.id.tv_download_item_Status);
        assertEquals("下载", button.getText().toString());

        List<String> shown = new ArrayList<>();
        // Records every text the button shows, in order, so the progress steps can be checked once
        // the download is over.
        button.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        button.performClick();
        Screens.waitFor(() -> "使用中".equals(button.getText().toString()));
        // The progress showed while the file arrived, then the skin was applied.
        assertTrue(shown.toString(), shown.get(shown.size() - 2).startsWith("100%"));
        assertEquals(ITheme.MODE_SKIN_FILE, ThemeManager.getInstance().getMode());
        assertEquals("green", ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
        // The page's title bar takes the skin's colour.
        assertEquals(0xFF2E8B57, ((ColorDrawable) page.getView().findViewById(R.id.public_top).getBackground()).getColor());
        Screens.screenshot(shelf, "ThemeDetail");

        // Tapping the skin in use does nothing.
        button.performClick();
        // Checked right after the click with no idling: the label stays as it is.
        assertEquals("使用中", button.getText().toString());
    }

    @Test
    public void aBrokenSkinIsDeletedAndItsDownloadReset() throws Exception {
        ThemeDetailFragment page = open("broken");
        UIDownloadRoundTextView button = (UIDownloadRoundTextView) page.getView().findViewById(R.id.tv_download_item_Status);
        button.performClick();
        // Polls until the latest toast, as recorded by ShadowToast, carries the damaged-skin
        // message.
        Screens.waitFor(() -> "皮肤文件已损坏，请重新下载".equals(ShadowToast.getTextOfLatestToast()));
        // The broken skin's unzip folder must not keep a zy.skin file after the failure.
        assertFalse(FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath("broken") + File.separator + "zy.skin"));
        assertEquals("下载", button.getText().toString());
        // Concatenating with "" turns a null skin path into "null", so contains works without a
        // null check.
        assertFalse(("" + ThemeManager.getInstance().getSkinPath()).contains("broken"));
    }
}
