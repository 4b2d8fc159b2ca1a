/*
 * Fills the albums tab. Every row's status reads listen, the label tells whether the album is on
 * the shelf or only bought, and a row tap outside edit mode asks the presenter to open the album.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Context;

import com.torbedor.iReader.cloud3.vo.CloudAlbumItem;
import com.torbedor.iReader.ui.presenter.CloudBookPresenter;
import com.vellelor.iReader.shiguang.R;

/** The bought albums tab: a tap opens the album's player. */
public class CloudDirectoryAdapter extends CloudBookAdapterBase {
    private CloudBookPresenter mPresenter;

    public CloudDirectoryAdapter(Context context) {
        super(context);
    }

    public void setPresenter(CloudBookPresenter presenter) {
        mPresenter = presenter;
    }

    @Override
    protected String getCloudType() {
        return "album";
    }

    @Override
    protected void bindStatus(ViewHolder holder, CloudAlbumItem item) {
        holder.status.setText(R.string.cloud_status_listen);
        holder.label.setText(item.mIsInBookShelf ? R.string.cloud_label_on_shelf : R.string.cloud_label_bought);
    }

    @Override
    protected void onRowClick(ViewHolder holder, CloudAlbumItem item) {
        // The presenter is used without a null check, so setPresenter must be called before any
        // row can be tapped.
        mPresenter.openAlbum(item);
    }
}
