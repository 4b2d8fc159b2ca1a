package com.torbedor.iReader.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.torbedor.iReader.app.APP;

/**
 * The app's activities: the current activity for APP and a handler whose messages go to
 * handleMessage and on to onHandleMessage.
 */
public class ActivityBase extends FragmentActivity {

    public long mCurrentTime;

    private Handler mHandler;
    private boolean mStoped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrentTime = System.currentTimeMillis();
        setCurrAcvitity();
    }

    /** Makes this the APP's current activity; screens that must not be it override this. */
    protected void setCurrAcvitity() {
        APP.setCurrActivity(this);
    }

    protected boolean isSupportTranslucentBar() {
        return true;
    }

    protected boolean isEnableGuesture() {
        return true;
    }

    /** Whether coming back to the app from this screen may show the splash ad. */
    protected boolean isSupportStartShowAd() {
        return true;
    }

    public Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    ActivityBase.this.handleMessage(msg);
                }
            };
        }
        return mHandler;
    }

    public boolean handleMessage(Message msg) {
        onHandleMessage(msg);
        return false;
    }

    protected void onHandleMessage(Message msg) {
    }

    public boolean isStoped() {
        return mStoped;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStoped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setCurrAcvitity();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStoped = true;
    }

    @Override
    protected void onDestroy() {
        if (APP.getCurrActivity() == this) {
            APP.setCurrActivity(null);
        }
        super.onDestroy();
    }
}
