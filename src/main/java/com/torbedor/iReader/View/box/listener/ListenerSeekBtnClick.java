package com.torbedor.iReader.View.box.listener;

/**
 * A seek bar's step buttons: the value after the step, the step (negative to the left), and whether
 * the step reached the bar's maximum or minimum.
 */
public interface ListenerSeekBtnClick {
    /**
     * Both flags are true when the bar's max equals its min.
     */
    void onClick(int value, int step, boolean isChangeToMax, boolean isChangeToMin);
}
