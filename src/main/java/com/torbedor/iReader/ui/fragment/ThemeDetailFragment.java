/*
 * Shows one theme's preview gallery and a single download/apply button, then applies the theme
 * once it is downloaded. onCreateView reads the arguments, looks up the download record for
 * filePath, fills the button through ThemeDetailHolder and loads thumbnails into a horizontal
 * snapping gallery. Download updates arrive through onDownloadInfoChanged, which refreshes the
 * button and, on completion, schedules applyTheme. applyTheme hands the work to ThemeManager, and
 * themeChangeListener saves the chosen skin or deletes the broken file. The applying flag and the
 * skinName field are shared between applyTheme and the listener callbacks.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.UI.UIDownloadRoundTextView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.listener.ThemeChangeListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ThemeDetailPresenter;
import com.torbedor.iReader.ui.view.themeDetail.GalleryAdapter;
import com.torbedor.iReader.ui.view.themeDetail.GalleryRecyclerView;
import com.torbedor.iReader.ui.view.themeDetail.GallerySnapHelper;
import com.torbedor.iReader.ui.view.themeDetail.LogoDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ThemeDetailFragment extends BaseFragment<ThemeDetailPresenter> {

    /**
     * Argument keys read in onCreateView: ARG_URL carries a string ArrayList of preview image
     * URLs, and ARG_FILE_PATH keys the FileDownloadManager record.
     */
    public static final String ARG_TITLE = "title";
    public static final String ARG_URL = "url";
    public static final String ARG_FILE_PATH = "filePath";

    private String title = "";
    private ArrayList<String> urls;
    private String filePath;
    private GalleryAdapter adapter;
    private ArrayList<Drawable> drawables;
    private GallerySnapHelper snapHelper = null;
    private GalleryRecyclerView recyclerView;
    private ThemeDetailHolder detailHolder;
    //put下载信息实体类在这里
    private FileDownloadInfor downloadInfor;
    /**
     * One shared instance fills every placeholder slot in the gallery, both when there are no URLs
     * and for each image not yet cached.
     */
    private Drawable placeholderDrawable = new LogoDrawable(Color.parseColor("#F2F2F2"),
        BitmapFactory.decodeResource(APP.getResources(), R.drawable.logo));

    //添加申请成功后是否再次申请的flag,防止无限申请
    private volatile boolean applying = false;

    /**
     * Set by applyTheme and read later by themeChangeListener.onSuccess, which persists it as the
     * reader skin.
     */
    private String skinName;

    public static ThemeDetailFragment newInstance(Bundle arg) {
        ThemeDetailFragment fragment = createFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Wires the presenter before any arguments are set; newInstance builds on this and then
     * attaches the bundle.
     */
    public static ThemeDetailFragment createFragment() {
        ThemeDetailFragment skinDetailFragment = new ThemeDetailFragment();
        ThemeDetailPresenter presenter = new ThemeDetailPresenter(skinDetailFragment);
        skinDetailFragment.setPresenter(presenter);
        return skinDetailFragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Arguments are optional: without a bundle, urls and filePath stay null, the gallery shows
        // three placeholders and the download lookup uses a null key.
        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString(ARG_TITLE);
            urls = bundle.getStringArrayList(ARG_URL);
            filePath = bundle.getString(ARG_FILE_PATH);
        }
        View root = inflater.inflate(R.layout.layout_theme_detail, container, false);
        recyclerView = (GalleryRecyclerView) root.findViewById(R.id.recyclerView);
        detailHolder = new ThemeDetailHolder();
        // Must run before refreshState below, which writes to statusView through updateButton.
        detailHolder.bindView(root);
        //设置下载信息到实体类
        downloadInfor = FileDownloadManager.getInstance().getProperty(filePath);
        //刷新按钮状态&进度
        detailHolder.refreshState(downloadInfor);
        setupRecyclerView();
        return root;
    }

    @Override public void assembleToolbar() {
        mToolbar.setTitle(title);
        mToolbar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        mToolbar.onThemeChanged(true);
    }

    @Override public void onNavigationClick(View view) {
        getCoverFragmentManager().finishFragmentWithAnimation(this);
    }

    /**
     * The adapter holds the drawables list itself, so loadThumbnails and the image callbacks
     * change what is shown by editing this list and notifying.
     */
    private void setupRecyclerView() {
        drawables = new ArrayList<>();
        adapter = new GalleryAdapter(getActivity(), drawables);
        recyclerView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Offset 0 passed to the snap helper before it is attached to the list.
        snapHelper = new GallerySnapHelper();
        snapHelper.setOffset(0);
        snapHelper.attachToRecyclerView(recyclerView);

        loadThumbnails();
    }

    private void loadThumbnails() {
        int total = urls == null ? 0 : urls.size();
        // With no URLs the gallery still shows three placeholder pages.
        if (total == 0) {
            //暂时手动准备3个占位图
            for (int i = 0; i < 3; i++) {
                drawables.add(placeholderDrawable);
            }
        }
        //获取缓存图片
        for (int i = 0; i < total; i++) {
            // The derived path is the single key used for the cache lookup, the network request
            // and the check in onResponse.
            final String filePath = FileDownloadConfig.getDownloadFullIconPathHashCode(String.valueOf(urls.get(i)));
            Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(filePath);
            // Each slot i gets the cached bitmap or the placeholder, so the list length always
            // equals the URL count. For example, 4 URLs with 1 cached give 1 real image and 3
            // placeholders.
            drawables.add(i, !BitmapUtil.isInvalid(bitmap) ? new BitmapDrawable(bitmap) : placeholderDrawable);
            if (BitmapUtil.isInvalid(bitmap)) {
                final int pos = i;
                // Requests go out only on a cache miss; pos is captured so the response replaces
                // its own slot, not whichever slot i holds later.
                VolleyLoader.getInstance().get(urls.get(i), filePath, new ImageListener() {
                    // Errors are ignored, so the placeholder stays in that slot.
                    @Override public void onErrorResponse(ErrorVolley error) {

                    }

                    @Override public void onResponse(ImageContainer response, boolean isCache) {
                        if (BitmapUtil.isInvalid(response.mBitmap)) {
                            return;
                        }
                        // A response for a different cache key is dropped, so it cannot overwrite
                        // this slot.
                        if (!response.mCacheKey.equals(filePath)) {
                            return;
                        }
                        drawables.set(pos , new BitmapDrawable(response.getBitmap()));
                        adapter.notifyDataSetChanged();
                    }
                }, 0, 0, Bitmap.Config.ARGB_8888);
            }
        }
        // A single refresh after every slot holds a cached image or a placeholder; later network
        // results each trigger their own refresh.
        adapter.notifyDataSetChanged();
    }


    /**
     * Matches on filePathName so updates for other downloads are ignored; it keeps the same
     * FileDownloadInfor object and only swaps its mDownload_INFO.
     */
    public void onDownloadInfoChanged(FileDownloadInfor fileDownloadInfor) {
        if (downloadInfor != null && downloadInfor.mDownload_INFO.filePathName.equals(fileDownloadInfor.mDownload_INFO.filePathName)) {
            downloadInfor.mDownload_INFO = fileDownloadInfor.mDownload_INFO;
            detailHolder.refreshProgress();
        }
    }

    /**
     * Works on the fragment's downloadInfor field and drives the single status button.
     */
    private class ThemeDetailHolder {

        private UIDownloadRoundTextView statusView;

        private void bindView(View root) {
            statusView = (UIDownloadRoundTextView) root.findViewById(R.id.tv_download_item_Status);
            statusView.setOnClickListener(clickListener);
        }

        /**
         * 刷新自身状态
         */
        private void refreshState(FileDownloadInfor downloadInfor) {
            double progress = 0;
            String progressTxt = "";
            // With no record for filePath, a default-theme entry is built and marked with status
            // 4, which the click handler treats as downloaded, at full progress.
            if (ThemeDetailFragment.this.downloadInfor == null) {
                ThemeDetailFragment.this.downloadInfor = new FileDownloadInfor(2, null,
                    2304, null, null, APP.getString(R.string.theme_default_title), "", "1.0", null, null, 0,
                    APP.getString(R.string.theme_default_title), false, null, APP.getString(R.string.theme_default_category), null);
                ThemeDetailFragment.this.downloadInfor.mDownload_INFO.downloadStatus = 4;
                progress = 1;
            } else {
                progress = ThemeDetailFragment.this.downloadInfor.mDownload_INFO.getDownloadProgress();
                progressTxt = DOWNLOAD_INFO.createProgressText(ThemeDetailFragment.this.downloadInfor.mDownload_INFO.fileTotalSize,
                    ThemeDetailFragment.this.downloadInfor.mDownload_INFO.downloadSize);
            }

            // A downloaded theme with a name, which is not the default and not the current skin,
            // but whose unpacked zy.skin is missing, is given status 10000 before the button is
            // drawn.
            if (!TextUtils.isEmpty(ThemeDetailFragment.this.downloadInfor.mShowName)
                && !ThemeDetailFragment.this.downloadInfor.mShowName.equals(ITheme.DEFAULT_SKIN_NAME)
                && !ThemeDetailFragment.this.downloadInfor.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)
                && ThemeDetailFragment.this.downloadInfor.mDownload_INFO.downloadStatus == 4 && !FILE
                .isExist(FileDownloadConfig.getSkinUnzipDstPath(ThemeDetailFragment.this.downloadInfor.mShowName) + File.separator + "zy.skin")) {
                ThemeDetailFragment.this.downloadInfor.mDownload_INFO.downloadStatus = 10000;
            }
            // The button's last argument is whether this theme's name equals the current reader
            // skin.
            updateButton(ThemeDetailFragment.this.downloadInfor.mShowName, progress, progressTxt, ThemeDetailFragment.this.downloadInfor.mDownload_INFO.downloadStatus);
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clicks on the theme that is already current do nothing.
                if (TextUtils.isEmpty(downloadInfor.mShowName) || !downloadInfor.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
                    // Status 4 with either the default title or an unpacked zy.skin on disk means
                    // apply now; any other state is handed to FileDownloadManager.changeStatus.
                    if (downloadInfor.mDownload_INFO.downloadStatus == 4 &&
                        (downloadInfor.mShowName.equals(APP.getString(R.string.theme_default_title)) || FILE
                            .isExist(FileDownloadConfig.getSkinUnzipDstPath(downloadInfor.mShowName) + File.separator + "zy.skin"))) {
                        // 下载完成后,点击应用
                        applyTheme(downloadInfor.mShowName, FileDownloadConfig.getSkinUnzipDstPath(downloadInfor.mShowName) + File.separator + "zy.skin");
                    } else {
                        FileDownloadManager.getInstance().changeStatus(downloadInfor.mDownload_INFO.filePathName);
                    }
                }
            }
        };

        //按钮同一逻辑
        private void updateButton(String showName, double progress, String progressTxt, int status) {
            statusView
                .setDownload(status, progress, progressTxt, showName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin));
        }

        private void refreshProgress() {
            // Progress is recomputed from total and downloaded sizes, matching the text built on
            // the next line.
            double progress = DOWNLOAD_INFO.createDownloadProgress(downloadInfor.mDownload_INFO.fileTotalSize, downloadInfor.mDownload_INFO.downloadSize);
            String progressTxt =
                DOWNLOAD_INFO.createProgressText(downloadInfor.mDownload_INFO.fileTotalSize, downloadInfor.mDownload_INFO.downloadSize);
            // The button is redrawn only while the status is not 4; here "current" needs both a
            // name match and an existing zy.skin.
            if (downloadInfor.mDownload_INFO.downloadStatus != 4) {
                statusView.setDownload(downloadInfor.mDownload_INFO.downloadStatus, progress, progressTxt, downloadInfor.mShowName
                    .equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) && FILE
                    .isExist(FileDownloadConfig.getSkinUnzipDstPath(downloadInfor.mShowName) + File.separator + "zy.skin"));
            }
            // Completion applies the theme automatically, but only while the fragment is visible
            // and no apply is in progress. applyTheme sets applying to true, and the listener
            // clears it.
            if (downloadInfor.mDownload_INFO.downloadStatus == 4 && isShowing() && !applying) {
                //下载成功后立马应用
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        applyTheme(downloadInfor.mShowName, FileDownloadConfig.getSkinUnzipDstPath(downloadInfor.mShowName) + File.separator + "zy.skin");
                    }
                }, 100);
            }
        }
    }

    /**
     * Switches the app theme by name; the result arrives through themeChangeListener.
     */
    public void applyTheme(String skinName, String path) {
        applying = true;
        this.skinName = skinName;
        // An empty name or the already-current skin returns before any theme change or event
        // logging.
        if (TextUtils.isEmpty(skinName) || ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(skinName)) {
            return;
        }
        // The default title selects mode 0 with no path; every other name selects mode 4 with the
        // zy.skin path.
        if (skinName.equals(APP.getString(R.string.theme_default_title))) {
            ThemeManager.getInstance().setThemeMode(0, null, themeChangeListener);
        } else {
            ThemeManager.getInstance().setThemeMode(4, path, themeChangeListener);
        }
        // Logs the selection under "skin_select" with the theme name as "val", then queues feature
        // task 17.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("val", skinName);
        BEvent.event("skin_select", hashMap);
        TaskMgr.getInstance().addFeatureTask(17);
    }


    /**
     * Both the success and failure callbacks reset applying, which allows auto-apply again.
     */
    private ThemeChangeListener themeChangeListener = new ThemeChangeListener() {
        @Override
        public void onStart() {}

        @Override public void onSuccess() {
            // The skin is saved only after a successful switch, so refreshState's comparisons
            // against mReaderSkin now mark this theme as current.
            ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(skinName);
            detailHolder.refreshState(downloadInfor);
            Message message = Message.obtain();
            message.what = 910035;
            APP.sendMessage(message);
            applying = false;
        }

        @Override
        public void onFail() {
            //主题换肤失败删除文件重新下载
            String filePath = FileDownloadConfig.getSkinUnzipDstPath(downloadInfor.mShowName) + File.separator + "zy.skin";
            // Reset, refresh and toast happen only if the file was actually deleted.
            if (FILE.delete(filePath)) {
                //刷新下载状态
                downloadInfor.mDownload_INFO.reset();
                detailHolder.refreshState(downloadInfor);
                APP.showToast(APP.getString(R.string.theme_apply_fail));
            }
            // Cleared whether or not the deletion succeeded.
            applying = false;
        }
    };
}
