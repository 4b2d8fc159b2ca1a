package com.torbedor.iReader.read.Core.Class;

import android.graphics.PointF;

/** The two ends of a text selection on the page: its first line's top-left and its last line's bottom-right. */
public class TwoPointF {
    /**
     * Both are null until a selection sets them.
     */
    public PointF mPoint1;
    public PointF mPoint2;
}
