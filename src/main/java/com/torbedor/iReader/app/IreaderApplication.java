package com.torbedor.iReader.app;

import android.app.Application;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

/**
 * The application. Activities take their resources and class loader from here (WelcomeActivity
 * swaps them into its base context), so a plug-in's resources can stand in for the app's own.
 */
public class IreaderApplication extends Application {

    private static IreaderApplication sInstance;

    private Handler mHandler;
    private Resources mNowResources;

    public IreaderApplication() {
        sInstance = this;
    }

    public static IreaderApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /** The main thread's handler. */
    public Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }

    /** The resources in use: the app's own until another set is put in their place. */
    public Resources getNowResources() {
        return mNowResources;
    }

    public void setNowResources(Resources resources) {
        mNowResources = resources;
    }

    @Override
    public Resources getResources() {
        return mNowResources != null ? mNowResources : super.getResources();
    }

    // The editor (issue 18).
    /** Runs r on the main thread: at once when called there, else posted. */
    public void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            getHandler().post(r);
        }
    }
}
