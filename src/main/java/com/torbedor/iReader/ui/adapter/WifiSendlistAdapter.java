/*
 * Shows upload items as RecyclerView rows: the file name, an UploadStatusView set to the item's
 * status, and a text line. While sending, the text reads sent size over total size; otherwise it
 * gives a fail, done or waiting message. setData only swaps the list, so the caller must notify
 * the adapter after it.
 */
package com.torbedor.iReader.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.batch.ui.view.UploadStatusView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.WifiSendlistPresenter;
import com.vellelor.iReader.shiguang.R;

import java.util.List;

/** The upload list's rows: the file's name, its progress or status text and its status mark; each row is tagged with its item. */
public class WifiSendlistAdapter extends RecyclerView.Adapter<WifiSendlistAdapter.Holder> {

    private final Context mContext;
    /**
     * Set by setData and null until then; getItemCount counts a null list as empty.
     */
    private List<FileIndexItem> mData;

    public WifiSendlistAdapter(Context context, WifiSendlistPresenter presenter) {
        mContext = context;
    }

    public void setData(List<FileIndexItem> data) {
        mData = data;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.wifi_sendlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        FileIndexItem item = mData.get(position);
        // The row's tag carries its item, so code that has only the row view can reach the file it
        // shows.
        holder.itemView.setTag(item);
        ((TextView) holder.itemView.findViewById(R.id.wifi_send_name)).setText(item.mFileName);
        ((UploadStatusView) holder.itemView.findViewById(R.id.status)).setState(item.mUploadStatus);
        TextView progress = (TextView) holder.itemView.findViewById(R.id.progress);
        if (item.mUploadStatus == FileIndexItem.UPLOAD_SENDING) {
            // Both sizes are formatted by Util.getFileSizeFormatStr and joined with a slash, sent
            // size first.
            progress.setText(Util.getFileSizeFormatStr(item.mUploadSize) + "/" + Util.getFileSizeFormatStr(item.mTotalSize));
        } else {
            // Any status other than fail or done, including ones not named here, shows the waiting
            // text.
            progress.setText(item.mUploadStatus == FileIndexItem.UPLOAD_FAIL ? R.string.wifi_send_status_fail
                    : item.mUploadStatus == FileIndexItem.UPLOAD_DONE ? R.string.wifi_send_status_done : R.string.wifi_send_status_wait);
        }
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    /**
     * Holds only the row view; the child views are looked up by id on each bind.
     */
    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
