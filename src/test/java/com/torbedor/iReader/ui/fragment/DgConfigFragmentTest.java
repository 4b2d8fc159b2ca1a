/*
 * Checks the debug pages that ActivityOnline opens from a page URL. DgConfigFragment writes the
 * environment, custom host and topic mode into AppDgConfig's static fields and storage, and reset
 * clears them again. DgViewFragment lists installed plug-ins read from their metadata files and
 * copies a row on long press. Each test opens a new activity through open and reads the page on
 * top of the cover fragment manager.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torbedor.iReader.app.AppDgConfig;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.iReader.shiguang.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The debug config saves the environment, server and topic mode; the debug info lists plug-ins. */
@RunWith(RobolectricTestRunner.class)
public class DgConfigFragmentTest {

    /**
     * The AppDgConfig fields are static and shared by every test in the process, so each test
     * starts from these in-memory values.
     */
    @Before
    public void defaults() {
        AppDgConfig.urlType = 3;
        AppDgConfig.topicMode = 3;
        AppDgConfig.customHost = AppDgConfig.channel = AppDgConfig.innerVersion = AppDgConfig.simulateChannel = "";
    }

    /**
     * Opens the named page by passing its page URL in an ActivityOnline intent; the page is on the
     * cover stack once setup returns.
     */
    private static BaseFragment open(String page) {
        ActivityOnline a = Robolectric.buildActivity(ActivityOnline.class,
                new Intent().putExtra("url", PluginLauncher.getPageUrl(page))).setup().get();
        return a.getCoverFragmentManager().getTopFragment();
    }

    /**
     * Returns the text of a TextView with the given id on the page.
     */
    private static String text(BaseFragment f, int id) {
        return ((TextView) f.findViewById(id)).getText().toString();
    }

    @Test
    public void saveKeepsSettingsAndResetClearsThem() {
        // With the defaults set above, the current-environment label shows the 正式环境 text.
        BaseFragment f = open("DgConfigFragment");
        assertEquals("正式环境", text(f, R.id.current_urltype));
        // more_config_tip has to be clicked first: switch_simulate and the custom host field are
        // clicked and filled only after it.
        f.findViewById(R.id.more_config_tip).performClick();
        f.findViewById(R.id.switch_simulate).performClick();
        // Turning on the simulate switch shows the custom host block, whose field is filled next.
        assertEquals(View.VISIBLE, f.findViewById(R.id.custom_host).getVisibility());
        ((EditText) f.findViewById(R.id.simulate_configure_edit)).setText("7");
        ((EditText) f.findViewById(R.id.custom_host_edit)).setText(" http://127.0.0.1:8080 ");
        f.findViewById(R.id.check_topic_debug).performClick();
        // Committing saves the settings and finishes the activity.
        f.findViewById(R.id.dg_commit).performClick();
        assertTrue(f.getActivity().isFinishing());

        // Overwriting the in-memory values before load means the asserts below can only pass if
        // load reads the saved settings.
        AppDgConfig.urlType = 3;
        AppDgConfig.customHost = "";
        AppDgConfig.topicMode = 3;
        AppDgConfig.load();
        // The simulate switch saves urlType 2, and the topic debug radio saves topicMode 1.
        assertEquals(2, AppDgConfig.urlType);
        assertEquals(1, AppDgConfig.topicMode);
        // The host was typed with spaces at both ends and is saved trimmed.
        assertEquals("http://127.0.0.1:8080", AppDgConfig.customHost);

        f = open("DgConfigFragment");
        // The reopened page shows the simulate environment with the channel number 7 and the saved
        // host.
        assertEquals("仿真环境，通道号：7", text(f, R.id.current_urltype));
        assertEquals("http://127.0.0.1:8080", text(f, R.id.current_php_base));
        assertTrue(((RadioButton) f.findViewById(R.id.check_topic_debug)).isChecked());
        // Committing again without edits keeps the host already saved.
        f.findViewById(R.id.dg_commit).performClick();
        assertEquals("http://127.0.0.1:8080", AppDgConfig.customHost);

        // Reset saves the defaults, so after load urlType is back to 3 and the host is empty.
        open("DgConfigFragment").findViewById(R.id.reset_commit).performClick();
        AppDgConfig.load();
        assertEquals(3, AppDgConfig.urlType);
        assertEquals("", AppDgConfig.customHost);
    }

    @Test
    public void debugInfoListsInstalledPluginsAndCopiesOnLongPress() throws Exception {
        // Creates the plug-in's directory where PluginUtil looks for plug-in_dict2, so that the
        // page counts it as installed.
        File dir = new File(PluginUtil.getPlugDir("plugin_dict2"));
        dir.mkdirs();
        // The metadata is JSON with id, name and version; the page shows each pair on its own line
        // as key: value.
        Files.write(new File(dir, PluginUtil.META).toPath(),
                "{\"id\":\"plugin_dict2\",\"name\":\"词典\",\"version\":\"2.1\"}".getBytes("UTF-8"));
        BaseFragment f = open("DgViewFragment");
        ViewGroup rows = (ViewGroup) f.findViewById(R.id.dg_view_content_layout);
        // Child 2 of the content layout holds the manifest text and child 4 holds the count line,
        // whose value 1 is this single plug-in.
        TextView manifest = (TextView) rows.getChildAt(2);
        assertEquals("id: plugin_dict2\nname: 词典\nversion: 2.1", manifest.getText().toString());
        assertTrue(((TextView) rows.getChildAt(4)).getText().toString().endsWith("installed: 1"));

        // performLongClick returns true only if a long-click listener handled the press.
        assertTrue(manifest.performLongClick());
        ClipboardManager cm = (ClipboardManager) f.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds exactly the row's text, and the copy toast confirms it.
        assertEquals(manifest.getText().toString(), cm.getText().toString());
        assertEquals("文本已复制到粘贴板", ShadowToast.getTextOfLatestToast());
    }
}
