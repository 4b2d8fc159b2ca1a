package com.torbedor.iReader.Platform.Share;

/** A share's listener that needs no answer: how the share ends changes nothing on the screen. */
public class ShareListener implements Share.ShareListener {
    @Override
    public void onShareStatus(int status) {
    }

    @Override
    public void onShareSuccess(int platform) {
    }
}
