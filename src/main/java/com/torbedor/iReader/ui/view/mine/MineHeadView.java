/*
 * Inflates the header layout and wires its avatar, name, book and refresh views to one click
 * handler that forwards to OnMeHeadViewListener. The identity shown comes from a server user
 * object (bindAccount), the local Account (showLogin) or the logged-out prompt (showNotLogin);
 * refresh picks between the last two by login state. Every identity path ends in setAvatar.
 * setAvatar resets to the default image, loads the URL asynchronously and records it in
 * mAvatarUrl, so a late response for an older URL is dropped.
 */
package com.torbedor.iReader.ui.view.mine;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.MD5;
import com.vellelor.iReader.shiguang.R;

import account.AccountInfo;

/**
 * The Mine tab's header: avatar, name and id (or the login prompt), today's reading time beside a
 * book, and a refresh button. Taps go to OnMeHeadViewListener.
 */
public class MineHeadView extends RelativeLayout implements View.OnClickListener {

    public interface OnMeHeadViewListener {
        void onHeadAvatarClick();

        void onHeadBookClick();

        void onHeadRefreshClick();
    }

    private ImageView mAvatar;
    private TextView mName;
    private TextView mDesc;
    private TextView mBook;
    private View mRefresh;
    private OnMeHeadViewListener mListener;
    private String mAvatarUrl;

    public MineHeadView(Context context) {
        super(context);
        init(context);
    }

    public MineHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.mine_head_view, this, true);
        mAvatar = (ImageView) findViewById(R.id.mine_head_avatar);
        mName = (TextView) findViewById(R.id.mine_head_name);
        mDesc = (TextView) findViewById(R.id.mine_head_desc);
        mBook = (TextView) findViewById(R.id.mine_head_book);
        mRefresh = findViewById(R.id.mine_head_refresh);
        mAvatar.setOnClickListener(this);
        mName.setOnClickListener(this);
        mBook.setOnClickListener(this);
        mRefresh.setOnClickListener(this);
        // Initial state: zero minutes and the login prompt, until a caller binds an account.
        setTime(0);
        showNotLogin();
    }

    public void setOnMeHeadViewListener(OnMeHeadViewListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Taps before a listener is set, or after release clears it, are ignored.
        if (mListener == null) {
            return;
        }
        // The avatar and the name trigger the same action.
        if (v == mAvatar || v == mName) {
            mListener.onHeadAvatarClick();
        } else if (v == mBook) {
            mListener.onHeadBookClick();
        } else if (v == mRefresh) {
            mListener.onHeadRefreshClick();
        }
    }

    /** Today's reading time in minutes. */
    public void setTime(int minutes) {
        mBook.setText(getResources().getString(R.string.mine_read_time, minutes));
    }

    public void bindAccount(AccountInfo.User user) {
        // The nickname is shown when present, otherwise the user name; the id line always uses the
        // user name.
        show(TextUtils.isEmpty(user.nick) ? user.name : user.nick, user.name, user.avatar);
    }

    /** The signed-in user as the account holds it, until the server's info arrives. */
    public void showLogin() {
        Account a = Account.getInstance();
        show(TextUtils.isEmpty(a.getNickname()) ? a.getUserName() : a.getNickname(), a.getUserName(), a.getAvatar());
    }

    public void showNotLogin() {
        mName.setText(R.string.mine_login_now);
        mDesc.setText(R.string.mine_login_tip);
        setAvatar(null);
    }

    public void showLogout() {
        showNotLogin();
    }

    /** Shows the account again as it stands now. */
    public void refresh() {
        // Reads only the local Account, so data from the server needs another bindAccount call.
        if (PluginRely.isLoginSuccess()) {
            showLogin();
        } else {
            showNotLogin();
        }
    }

    public void refreshTheme() {
        int color = ThemeManager.getInstance().getColor(R.color.mine_head_text_color);
        mName.setTextColor(color);
        mDesc.setTextColor(color);
        mBook.setTextColor(color);
    }

    public void release() {
        // Clearing the URL makes any pending avatar response fail the equals check in setAvatar,
        // so it no longer touches the view.
        mAvatarUrl = null;
        mListener = null;
    }

    private void show(String name, String userName, String avatar) {
        mName.setText(name);
        mDesc.setText(getResources().getString(R.string.mine_head_id, userName));
        setAvatar(avatar);
    }

    private void setAvatar(final String url) {
        mAvatarUrl = url;
        // The default avatar is shown first, so an old picture never remains while a new one loads
        // or when the URL is null or empty.
        mAvatar.setImageResource(R.drawable.profile_default_avatar);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The cache file is named by the MD5 of the URL inside the cache directory, so the same
        // URL always maps to the same file.
        VolleyLoader.getInstance().get(url, PATH.getCacheDir() + MD5.getMD5(url), new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                // Drops responses for a URL that has since been replaced, responses without a
                // bitmap, and recycled bitmaps; a failed load leaves the default avatar in place.
                if (url.equals(mAvatarUrl) && bitmap != null && !bitmap.isRecycled()) {
                    mAvatar.setImageBitmap(bitmap);
                }
            }
        });
    }
}
