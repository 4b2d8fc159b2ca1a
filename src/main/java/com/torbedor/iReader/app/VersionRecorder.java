package com.torbedor.iReader.app;

import com.torbedor.iReader.DB.SPHelper;

/** The app's versions that each kind of record has seen, oldest first ("1.0.0,1.1.0"), kept in the preferences. */
public class VersionRecorder {

    public static String getRecord(int type) {
        return SPHelper.getInstance().getString("version_record_" + type, "");
    }

    /** Adds the version to the record of that type, unless it is the last one there. */
    public static void record(int type, String version) {
        String rec = getRecord(type);
        // Only the last entry is checked, and the comma keeps "1.0" from matching "11.0".
        // Recording "1.0" onto "1.0,1.1" gives "1.0,1.1,1.0".
        if (rec.equals(version) || rec.endsWith("," + version)) {
            return;
        }
        SPHelper.getInstance().setString("version_record_" + type, rec.isEmpty() ? version : rec + "," + version);
    }
}
