package com.torbedor.iReader.ui.view.widget.editor;

/** Whether the editor's show was reported for this showing: reset as it shows, so each showing reports once. */
public class EditorViewStats {
    /**
     * Set by EditorStats.onEditorShow and cleared by resetUiState.
     */
    static boolean sShowReported;

    public static void resetUiState() {
        sShowReported = false;
    }
}
