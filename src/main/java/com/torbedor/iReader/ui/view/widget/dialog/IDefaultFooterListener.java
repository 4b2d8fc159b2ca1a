package com.torbedor.iReader.ui.view.widget.dialog;

/**
 * A dialog's button events: 11 OK (the positive button), 12 cancel, 13 the middle button.
 */
public interface IDefaultFooterListener {
    /**
     * data is the object given to showDialog, or null.
     */
    void onEvent(int eventType, Object data);
}
