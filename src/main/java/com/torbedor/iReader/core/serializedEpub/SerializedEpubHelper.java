package com.torbedor.iReader.core.serializedEpub;

import com.torbedor.iReader.app.PATH;

import java.io.File;

/** The shared resources (styles, fonts) of the serialized books, by their resource id. */
public class SerializedEpubHelper {

    /** Whether the resource's files are in place. */
    public static boolean isPubResReady(int resourceId) {
        File dir = new File(PATH.getBookDir() + "pubres/" + resourceId);
        // list() is null when the folder is missing or can't be read. An empty folder also counts
        // as not ready.
        String[] files = dir.list();
        return files != null && files.length > 0;
    }
}
