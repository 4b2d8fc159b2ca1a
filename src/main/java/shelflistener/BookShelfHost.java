package shelflistener;

import android.view.ViewGroup;

/** An activity that gives the shelf a container for its folder overlay. */
public interface BookShelfHost {
    ViewGroup getContainer();
}
