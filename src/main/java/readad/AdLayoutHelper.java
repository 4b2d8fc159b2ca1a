package readad;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.ui.window.WindowControl;

/** Lays out an ad over the page after the page's layout finished; the reader has none set (no ad plug-in shows ads). */
public interface AdLayoutHelper {
    /**
     * Called only after the page's layout has finished.
     */
    void layout(WindowControl control, BookModel book, LayoutCore core, RenderConfig config, int width, int height, int bottomOffset);
}
