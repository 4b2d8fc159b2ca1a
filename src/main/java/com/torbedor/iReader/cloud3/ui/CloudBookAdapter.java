/*
 * Fills the books tab's status button and label, and sends taps to one listener. A tap on the
 * status button and a row tap outside edit mode both hand it the status view, so the listener sees
 * the same view either way. The status text depends on the download state and on whether the book
 * is on the shelf.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Context;
import android.view.View;

import com.torbedor.iReader.cloud3.vo.CloudAlbumItem;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.ICloudBookStatus;
import com.vellelor.iReader.shiguang.R;

/** The books tab: a book on the device reads, one that isn't downloads; the label tells bought from not. */
public class CloudBookAdapter extends CloudBookAdapterBase {
    private ICloudBookStatus<View> mBookClickListener;

    public CloudBookAdapter(Context context) {
        super(context);
    }

    public void setBookClickListener(ICloudBookStatus<View> listener) {
        mBookClickListener = listener;
    }

    @Override
    protected String getCloudType() {
        return "book";
    }

    @Override
    protected void bindStatus(final ViewHolder holder, CloudAlbumItem item) {
        CloudBook book = (CloudBook) item;
        // Download status 1 shows downloading. A book on the shelf whose download has finished (4)
        // shows read. Every other case, including a finished download that is not on the shelf,
        // shows download.
        holder.status.setText(book.mDownStatus == 1 ? R.string.cloud_status_downloading
                : book.mIsInBookShelf && book.mDownStatus == 4 ? R.string.cloud_status_read : R.string.cloud_status_download);
        holder.label.setText(book.mIsAsset == 1 ? R.string.cloud_label_bought : R.string.cloud_label_unbought);
        holder.status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode a tap only toggles a row's selection, so the status button does
                // nothing then.
                if (!editMode && mBookClickListener != null) {
                    mBookClickListener.onEventChangeStatus(v);
                }
            }
        });
    }

    @Override
    protected void onRowClick(ViewHolder holder, CloudAlbumItem item) {
        if (mBookClickListener != null) {
            mBookClickListener.onEventChangeStatus(holder.status);
        }
    }
}
