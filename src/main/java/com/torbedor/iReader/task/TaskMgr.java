/*
 * Records which features were used today in a single preference string. The string is read back
 * only when it starts with today's date. On the first add of a new day, the whole string is
 * rewritten with only the new id, which resets the list each day.
 */
package com.torbedor.iReader.task;

import com.torbedor.iReader.DB.SPHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The user's feature tasks: each feature (by its id) used today counts once. Kept in the app's
 * preferences as "yyyyMMdd:id,id,...".
 */
public class TaskMgr {
    static final String KEY_FEATURE_TASKS = "feature_tasks";

    private static TaskMgr sInstance;

    public static synchronized TaskMgr getInstance() {
        if (sInstance == null) {
            sInstance = new TaskMgr();
        }
        return sInstance;
    }

    /** The features used today. */
    public synchronized Set<Integer> getFeatureTasks() {
        Set<Integer> ids = new HashSet<>();
        // With nothing stored, the default "" fails the prefix test and the set comes back empty.
        String stored = SPHelper.getInstance().getString(KEY_FEATURE_TASKS, "");
        String prefix = today() + ":";
        // A string saved on an earlier day does not start with today's prefix, so it counts as no
        // features used.
        if (stored.startsWith(prefix)) {
            for (String id : stored.substring(prefix.length()).split(",")) {
                // Skips empty pieces, such as the one left when nothing follows the colon.
                if (!id.isEmpty()) {
                    ids.add(Integer.valueOf(id));
                }
            }
        }
        return ids;
    }

    public synchronized void addFeatureTask(int featureId) {
        Set<Integer> ids = getFeatureTasks();
        // The string is written only when the id is new; re-adding an id already there changes
        // nothing. For example, with 3 stored, adding 7 writes today's date, a colon, then both
        // ids, each followed by a comma, in the set's order.
        if (ids.add(featureId)) {
            StringBuilder sb = new StringBuilder(today()).append(':');
            for (Integer id : ids) {
                sb.append(id).append(',');
            }
            SPHelper.getInstance().setString(KEY_FEATURE_TASKS, sb.toString());
        }
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
