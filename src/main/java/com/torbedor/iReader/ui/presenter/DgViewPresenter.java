/*
 * Reads each plug-in directory's manifest and hands it to the debug page, then adds one summary
 * line. PluginUtil.getPluginsDir is listed, and any subdirectory holding a PluginUtil.META file is
 * parsed with Plug_Manifest. A parse or read failure becomes a text line, so one bad plug-in does
 * not hide the others.
 */
package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.DgViewFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Lists the installed plug-ins' manifests on the debug page.
 */
public class DgViewPresenter extends FragmentPresenter<DgViewFragment> {

    public DgViewPresenter(DgViewFragment view) {
        super(view);
    }

    public void loadInfo() {
        File[] dirs = PluginUtil.getPluginsDir().listFiles();
        int count = 0;
        if (dirs != null) {
            // File sorts by path name, so the manifests show in a stable, name-ordered list.
            Arrays.sort(dirs);
            for (File dir : dirs) {
                File meta = new File(dir, PluginUtil.META);
                // A directory without a manifest file is skipped and is neither counted nor
                // reported.
                if (!meta.isFile()) {
                    continue;
                }
                try {
                    mView.addManifest(Plug_Manifest.parse(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8)));
                    count++;
                } catch (Exception e) {
                    LOG.E("DgViewPresenter", "bad " + meta, e);
                    mView.addText(dir.getName() + ": " + e.getMessage());
                }
            }
        }
        // The count covers only manifests that parsed, not every directory listed.
        mView.addText("plugins: " + PluginUtil.getPluginsDir().getAbsolutePath() + "\ninstalled: " + count);
    }
}
