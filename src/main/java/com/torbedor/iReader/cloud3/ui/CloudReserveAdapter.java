package com.torbedor.iReader.cloud3.ui;

import android.content.Context;
import android.text.TextUtils;

import com.torbedor.iReader.cloud3.vo.CloudAlbumItem;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean;
import com.torbedor.iReader.ui.presenter.CloudBookPresenter;
import com.vellelor.iReader.shiguang.R;

/** The reservations tab: on sale or not yet, with the purchase tip when the server gives one; a tap opens the book. */
public class CloudReserveAdapter extends CloudBookAdapterBase {
    private CloudBookPresenter mPresenter;

    public CloudReserveAdapter(Context context) {
        super(context);
    }

    public void setPresenter(CloudBookPresenter presenter) {
        mPresenter = presenter;
    }

    @Override
    protected String getCloudType() {
        return "reserve";
    }

    @Override
    protected void bindStatus(ViewHolder holder, CloudAlbumItem item) {
        // Items in this adapter must be CloudReserveItem, or the cast throws.
        CloudReserveBean.CloudReserveItem reserve = (CloudReserveBean.CloudReserveItem) item;
        // A non-empty server label wins. Otherwise mOnSale picks the on sale or off sale text.
        holder.status.setText(TextUtils.isEmpty(reserve.mPurchaseLabel) ? mContext.getString(reserve.mOnSale
                ? R.string.cloud_label_on_sale : R.string.cloud_label_off_sale) : reserve.mPurchaseLabel);
        // A null tip shows as an empty label.
        holder.label.setText(reserve.mPurchaseTip);
    }

    @Override
    protected void onRowClick(ViewHolder holder, CloudAlbumItem item) {
        mPresenter.openReserveItem((CloudReserveBean.CloudReserveItem) item);
    }

    /** The reservations are listed again from the server, the deleted ones gone. */
    @Override
    protected void onDeleted() {
        // The base has already removed the items locally; this also fetches the list again from
        // the server.
        mPresenter.initRepository();
    }
}
