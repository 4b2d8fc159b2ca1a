package com.torbedor.iReader.Platform.Share;

/** The editor behind a share card, handed to UIShareCard by whoever opens it (none does yet). */
public interface ShareEditor {
}
