package com.torbedor.iReader.read.Core.Class;

import android.graphics.PointF;

/** Two points on the page, such as the start and end of a selection. */
public class TwoPointF {
    public PointF mPoint1;
    public PointF mPoint2;
}
