/*
 * Runs the local file directory page in one of two modes chosen by fragment arguments: plain local
 * browsing, or Wi-Fi sending to a server URL. In Wi-Fi mode, onCreate points the shared
 * WifiSendManager at the server, clears its send list, logs a page-show event and registers a
 * receiver for send progress, list changes, failures, server exit, EPUB dump notices and close.
 * onDestroy unregisters that receiver and releases the manager. onViewCreated then asks the server
 * for its supported file types, while local mode uses a fixed set. Each mode keeps its sort choice
 * under its own preference key.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.ui.fragment.WifiSendlistFragment;
import localfile.WifiSendState;
import wifisend.WifiSendManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件目录/WIFI传书
 */
public class LocalBookWifiPresenter extends FragmentPresenter<LocalBookFragment> {

    /**
     * Read once in onCreate. It controls the manager setup, the receiver registration, sending,
     * and which sort key is used.
     */
    private boolean          isFromWifi;
    private String           serverUrl;
    /**
     * Set when the server exit broadcast arrives, after which last-failure messages are no longer
     * shown. It is never reset.
     */
    private boolean          serverExited;
    /**
     * Used only to decide whether closing the page plays its finish animation.
     */
    private boolean          isResumed;
    /**
     * Assigned only in Wi-Fi mode and null otherwise.
     */
    private WifiSendManager  wifiSendManager;
    private WifiActionReceiver wifiActionReceiver;

    public LocalBookWifiPresenter(LocalBookFragment view) {
        super(view);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getView().getArguments();
        if (bundle != null) {
            // Missing keys give false and null, so a fragment without these arguments runs in
            // local mode.
            isFromWifi = bundle.getBoolean("IS_FROM_WIFISENDBOOK");
            serverUrl = bundle.getString("WIFI_SERVER_URL");
        }
        if (isFromWifi) {
            wifiSendManager = WifiSendManager.getInstance();
            wifiSendManager.setServerUrl(serverUrl);
            //清空发送列表
            wifiSendManager.clearSendList(new ClearListCallback());

            ArrayMap<String, String> extMap = new ArrayMap<>();
            extMap.put("page_type", "directory");
            extMap.put("page_name", "文件目录");
            extMap.put("cli_res_type", "show");
            BEvent.showEvent(extMap, true, null);

            wifiActionReceiver = new WifiActionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_WIFI_SENDING");
            filter.addAction("ACTION_WIFI_SENDING_DATACHANGED");
            filter.addAction("ACTION_WIFI_SENDING_LAST_FAIL");
            filter.addAction("ACTION_WIFI_SERVER_EXIT");
            filter.addAction("ACTION_CLOSE");
            filter.addAction("ACTION_WIFI_SENDING_DUMPEPUB");
            filter.setPriority(0);
            // Paired with the unregister in onDestroy, which is also done only in Wi-Fi mode.
            ActionManager.registerBroadcastReceiver(wifiActionReceiver, filter);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isFromWifi) {
            // In Wi-Fi mode no types are set until the server answers.
            wifiSendManager.requestSupportedList(new SupportedListCallback());
        } else {
            mView.setSupportedTypes(WifiSendState.LOCAL_SUPPORTED_TYPES);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    /**
     * In Wi-Fi mode this presenter's own receiver also gets ACTION_CLOSE and finishes the view.
     */
    public void broadcastClose() {
        ActionManager.sendBroadcast(new Intent("ACTION_CLOSE"));
    }

    public boolean isWifiMode() {
        return isFromWifi;
    }

    //发送
    public void sendBooks(List<FileIndexItem> list) {
        if (isFromWifi) {
            // The list is handed over before sending starts, and completion reuses
            // ClearListCallback, which empties the view's list.
            wifiSendManager.setSendList(list);
            wifiSendManager.startSend(new ClearListCallback());
        }
    }

    //上传
    public void uploadFiles(ArrayList<FileIndexItem> item, boolean noDump) {
        // Only the noDump path is logged as an upload click.
        if (noDump) {
            ArrayMap<String, String> extMap = new ArrayMap<>();
            extMap.put("page_type", "directory");
            extMap.put("page_name", "文件目录");
            extMap.put("cli_res_type", "upload");
            BEvent.clickEvent(extMap, true, null);
        }
        // wifiSendManager is used without a mode check, so this must only be called in Wi-Fi mode.
        wifiSendManager.uploadFiles(item, noDump);
    }

    public void openSearchPlugin(String keyWord) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("pos", "loadbk");
        BEvent.event("search", map);

        Bundle bundle = new Bundle();
        bundle.putString("keyWord", keyWord);
        PluginFactory.launchSearchPlugin(getView().getActivity(), bundle, 3);
    }

    public void openUploadList() {

        ArrayMap<String, String> extMap = new ArrayMap<>();
        extMap.put("page_type", "directory");
        extMap.put("page_name", "文件目录");
        extMap.put("cli_res_type", "upload_list");
        BEvent.clickEvent(extMap, true, null);

        PluginLauncher.startFragment(getView().getActivity(), PluginLauncher.getPageUrl(WifiSendlistFragment.class.getSimpleName()), null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isFromWifi) {
            ActionManager.unregisterBroadcastReceiver(wifiActionReceiver);
            wifiSendManager.release();
        }
    }

    //wifi and mode
    public int getSortType(int defValue) {
        // Wi-Fi and local modes keep separate sort choices, and each falls back to defValue when
        // none is stored.
        return isFromWifi ? SPHelper.getInstance().getInt("fileSortTypeIndexWifi", defValue) : SPHelper.getInstance().getInt("fileSortTypeIndex", defValue);
    }

    public void setSortType(int newType) {
        if (isFromWifi) {
            SPHelper.getInstance().setInt("fileSortTypeIndexWifi", newType);
        } else {
            SPHelper.getInstance().setInt("fileSortTypeIndex", newType);
        }
    }

    private class SupportedListCallback implements WifiSendManager.WifiSendCallback<List<String>> {

        @Override
        public void onSuccess(List<String> list) {
            if (isViewAttached()) {
                String[] listSupportTemp;
                // Copies the server's type list into an array of the same size and order for the
                // view.
                listSupportTemp = new String[list.size()];

                for (int i = 0; i < list.size(); i++) {
                    listSupportTemp[i] = list.get(i);
                }

                getView().setSupportedTypes(listSupportTemp);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            //服务器挂掉了
            if (isViewAttached()) {
                // Any error shows the upload-failure tip; the error code and message are not used.
                String severExitContent = getView().getResources().getString(R.string.wifi_client_upload_fail_content);
                getView().showTipDialog(severExitContent);
            }
        }
    }

    private class ClearListCallback implements WifiSendManager.WifiSendCallback<Void> {
        @Override
        public void onSuccess(Void aVoid) {
            if (isViewAttached()) {
                // The raw List cast makes the null argument select the List overload of
                // updateSendList.
                getView().updateSendList((List) null);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {

        }
    }

    /**
     * 接受WIFI相关的通知
     */
    private class WifiActionReceiver extends ActionObservable.ActionReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the view is detached are ignored.
            if (!isViewAttached()) return;
            String action = intent.getAction();
            switch (action) {
                case "ACTION_WIFI_SENDING":
                    // Any missing count defaults to 0.
                    int current = intent.getIntExtra("current", 0);
                    int total = intent.getIntExtra("total", 0);
                    int error = intent.getIntExtra("error", 0);
                    getView().updateSendProgress(current, total, error);
                    break;
                case "ACTION_WIFI_SENDING_DATACHANGED":
                    Bundle extras = intent.getExtras();
                    getView().updateSendList(((List) extras.getSerializable("list")));
                    break;
                case "ACTION_WIFI_SENDING_LAST_FAIL":
                    // Suppressed after a server exit, because the exit dialog has already been
                    // shown.
                    if (!serverExited)
                        getView().showTipDialog(intent.getExtras().getString("msg"));
                    break;
                case "ACTION_WIFI_SERVER_EXIT":
                    serverExited = true;
                    String severExitContent = getView().getResources().getString(R.string.wifi_client_server_exit);
                    getView().showTipDialog(severExitContent);
                    break;
                case "ACTION_WIFI_SENDING_DUMPEPUB":
                    String dumpEpubContent = getView().getResources().getString(R.string.wifi_client_send_dump_epub);
                    Bundle bundle = intent.getExtras();
                    // The full list and the dump list both come from serializable extras and go to
                    // the dialog together with its text.
                    ArrayList<FileIndexItem> list = (ArrayList<FileIndexItem>) bundle.getSerializable("list");
                    ArrayList<FileIndexItem> dumpEpub = (ArrayList<FileIndexItem>) bundle.getSerializable("dumpList");
                    getView().showDumpEpubDialog(dumpEpubContent, list, dumpEpub);
                    break;
                case "ACTION_CLOSE":
                    // When the page is paused, it closes without the finish animation.
                    if (isResumed) {
                        getView().finish();
                    } else {
                        getView().finishWithoutAnimation();
                    }
                    break;
            }
        }
    }

}
