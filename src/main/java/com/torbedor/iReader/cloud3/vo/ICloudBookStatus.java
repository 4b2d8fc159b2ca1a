package com.torbedor.iReader.cloud3.vo;

/** A book's cover or status button was tapped; the object is the tapped view. */
public interface ICloudBookStatus<T> {
    /**
     * The parameter is Object, not T, so implementers cast it to the view.
     */
    void onEventChangeStatus(Object object);
}
