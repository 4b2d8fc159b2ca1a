package com.torbedor.iReader.ui.view.bookCityWindow;

/** A call that a page's script makes to the app. */
public interface JsCallbackListener {
    /**
     * The script's payload arrives as a JSON string, unparsed.
     */
    void onJsCallback(String json);
}
