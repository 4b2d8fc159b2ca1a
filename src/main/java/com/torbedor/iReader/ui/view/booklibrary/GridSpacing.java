package com.torbedor.iReader.ui.view.booklibrary;

import com.torbedor.iReader.tools.Util;

/** The spacing of the channel manager's grids, in pixels (the move animations place items by it). */
public class GridSpacing {
    /**
     * Computed once when the class loads; both grids read these values in their constructors.
     */
    public static int horizontalSpacing = Util.dipToPixel2(8);
    public static int verticalSpacing = Util.dipToPixel2(8);
}
