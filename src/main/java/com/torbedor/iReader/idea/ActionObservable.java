package com.torbedor.iReader.idea;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

/**
 * The receivers of the in-app actions, each with its filter. An action is handed to the receivers
 * in the order they registered, until one of them aborts it.
 */
public class ActionObservable {

    /** A receiver of in-app actions; abortBroadcastImp keeps the current action from the later receivers. */
    public static abstract class ActionReceiver extends BroadcastReceiver {
        private boolean mAborted;

        public void abortBroadcastImp() {
            mAborted = true;
        }
    }

    private static class Entry {
        final ActionReceiver receiver;
        final IntentFilter filter;

        Entry(ActionReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private final ArrayList<Entry> mEntries = new ArrayList<>();

    public synchronized void register(ActionReceiver receiver, IntentFilter filter) {
        // Registering again replaces the earlier filter and moves the receiver to the end of the
        // order.
        unregister(receiver);
        mEntries.add(new Entry(receiver, filter));
    }

    public synchronized void unregister(ActionReceiver receiver) {
        // Walks backward so a removal does not skip the next entry.
        for (int i = mEntries.size() - 1; i >= 0; i--) {
            if (mEntries.get(i).receiver == receiver) {
                mEntries.remove(i);
            }
        }
    }

    public void notify(Context context, Intent intent) {
        ArrayList<Entry> entries;
        synchronized (this) {
            // Delivery works on a copy, outside the lock, so receivers may register or unregister
            // while it runs; changes apply from the next action.
            entries = new ArrayList<>(mEntries);
        }
        for (Entry e : entries) {
            // An intent with no action reaches nobody, and only the filter's actions are matched.
            if (intent.getAction() == null || !e.filter.hasAction(intent.getAction())) {
                continue;
            }
            // Reset before each call, so an abort left from an earlier action cannot stop this
            // one.
            e.receiver.mAborted = false;
            e.receiver.onReceive(context, intent);
            if (e.receiver.mAborted) {
                // Cleared again so the receiver starts clean on its next action.
                e.receiver.mAborted = false;
                break;
            }
        }
    }
}
