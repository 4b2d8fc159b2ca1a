package trends;

import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import java.util.ArrayList;
import java.util.List;

/** The play state that the play entries (PlayTrendsView) show; each screen registers its entry while it is up. */
public class TrendsHelper {

    private static final List<PlayTrendsView> sViews = new ArrayList<>();
    private static boolean sPlaying;

    public static void register(PlayTrendsView view) {
        // A view registers only once, so it is never updated twice per change.
        if (view != null && !sViews.contains(view)) {
            sViews.add(view);
            // A new entry shows the current state at once.
            view.setPlaying(sPlaying);
        }
    }

    public static void unregister(PlayTrendsView view) {
        sViews.remove(view);
    }

    public static boolean isPlaying() {
        return sPlaying;
    }

    /** Called by the player when it starts or stops. */
    public static void setPlaying(boolean playing) {
        sPlaying = playing;
        // Iterates a copy, so a view may unregister while it is being updated.
        for (PlayTrendsView view : new ArrayList<>(sViews)) {
            view.setPlaying(playing);
        }
    }
}
