package com.torbedor.iReader.ui.view.bookCityWindow;

/** A link that a store page in the reader hands over (a JSON with its "url"). */
public interface WindowUrlListener {
    /**
     * json carries the link under "url"; the receiver parses it.
     */
    void onUrlReceived(String json);
}
