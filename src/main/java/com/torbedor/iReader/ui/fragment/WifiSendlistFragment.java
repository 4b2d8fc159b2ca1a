/*
 * Shows the WiFi upload list and lets the presenter update its rows in place. The presenter pushes
 * the whole list through showItems and single-item changes through updateProgress and
 * updateStatus. Those two edit only rows that are on screen, found by matching each row's tag to
 * the item. The toolbar's clear item and showSyncConfirm both ask for confirmation before calling
 * the presenter.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.batch.ui.view.EmptyView;
import com.torbedor.iReader.batch.ui.view.UploadStatusView;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.WifiSendlistAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.WifiSendlistPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.List;

public class WifiSendlistFragment extends BaseFragment<WifiSendlistPresenter> {

    private RecyclerView recyclerView;
    private WifiSendlistAdapter adapter;
    private EmptyView emptyView;

    /**
     * Every instance gets its presenter at construction, before any view exists.
     */
    public WifiSendlistFragment() {
        setPresenter(new WifiSendlistPresenter(this));
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root layout params are not applied against
        // a container.
        View root = inflater.inflate(R.layout.wifi_sendlist, null);
        recyclerView = (RecyclerView) root.findViewById(R.id.wifi_send_recycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyView = (EmptyView) root.findViewById(R.id.wifi_send_empty);
        emptyView.setText("暂无上传内容");
        return root;
    }

    @Override protected void initToolbar(View root) {
        super.initToolbar(root);
        mToolbar.setTitle("传输列表");
        mToolbar.inflateMenu(R.menu.menu_wifi_sendlist);
        // The click is logged first; clearing happens only if the confirm dialog returns event 11.
        mToolbar.getMenu().findItem(R.id.menu_wifisend_id).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("page_type", "upload_list");
                map.put("page_name", "上传列表");
                map.put("cli_res_type", "clear");
                BEvent.clickEvent(map,  true, null);
                showClearConfirm();
                return true;
            }
        });
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Rows that are off screen are not found, so their progress text is not updated here.
     */
    public void updateProgress(FileIndexItem item) {
        View itemView = findItemView(item);
        if (itemView != null && itemView.findViewById(R.id.progress) != null) {
            // Shows uploaded size over total size, each formatted by Util.getFileSizeFormatStr.
            String progress = String.format("%s/%s", Util.getFileSizeFormatStr(item.mUploadSize),
                    Util.getFileSizeFormatStr(item.mTotalSize));
            ((TextView)itemView.findViewById(R.id.progress)).setText(progress);
        }
    }

    /**
     * Sets the status icon and replaces the progress text with a state label, only for a visible
     * row.
     */
    public void updateStatus(FileIndexItem item) {
        View itemView = findItemView(item);
        if (itemView != null && itemView.findViewById(R.id.status) != null) {
            ((UploadStatusView)itemView.findViewById(R.id.status)).setState(item.mUploadStatus);
        }

        if (itemView != null && itemView.findViewById(R.id.progress) != null) {
            TextView tv = (TextView)itemView.findViewById(R.id.progress);
            // Status 4 shows the failure text and 5 the success text; any other status shows the
            // waiting text.
            switch (item.mUploadStatus) {
                case 4:
                    tv.setText("传输失败");
                    break;
                case 5:
                    tv.setText("传输成功");
                    break;
                default:
                    tv.setText("等待传输");
                    break;
            }
        }
    }


    public void showItems(List<FileIndexItem> list) {
        // The clear item is enabled only when there is at least one item.
        if( mToolbar.getMenu() != null && mToolbar.getMenu().findItem(R.id.menu_wifisend_id) != null){
            mToolbar.getMenu().findItem(R.id.menu_wifisend_id).setEnabled(list != null && list.size() > 0);
        }
        if (list == null || list.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            if (adapter != null) adapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // The adapter is created once, from the first non-empty list. Later calls only notify
            // it, so new entries appear only if they are added to that same list object.
            if (adapter == null) {
                adapter = new WifiSendlistAdapter(getActivity(), mPresenter);
                adapter.setData(list);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Scans only the RecyclerView's attached children and returns null when no row matches.
     */
    private View findItemView(FileIndexItem item) {
        View viewFound = null;
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View v = recyclerView.getChildAt(i);
                // Reference comparison, so the adapter must set each row's tag to the very
                // FileIndexItem instance passed in.
                if (v.getTag() == item) {
                    viewFound = v;
                    break;
                }
            }
        }
        return viewFound;
    }

    /**
     * Shows nothing if the hosting activity has no dialog controller; only event 11 calls
     * confirmSync.
     */
    public void showSyncConfirm(String message) {
        String title = getResources().getString(R.string.ask_tital);
        AlertDialogController alertDialogController = ((ActivityBase) getActivity()).getAlertDialogController();
        if (alertDialogController != null) {
            alertDialogController.showDialog(getActivity(), message, title, R.array.shelf_sync_tip, false);
            alertDialogController.setListenerResult(new IDefaultFooterListener() {
                @Override public void onEvent(int eventType, Object objMsg) {
                    if (eventType == 11) {
                        mPresenter.confirmSync();
                    }
                }
            });
        }
    }

    /**
     * Asks before clearing; only event 11 tells the presenter to clear the upload list.
     */
    private void showClearConfirm() {
        String title = getResources().getString(R.string.wifi_client_upload_clear_title);
        String message = getResources().getString(R.string.wifi_client_upload_clear_content);
        APP.showDialog(title, message, R.array.alert_btn_d, new IDefaultFooterListener() {
            @Override public void onEvent(int eventType, Object objMsg) {
                if (eventType == 11) {
                    mPresenter.clearUploadList();
                }
            }
        }, null);
    }
}
