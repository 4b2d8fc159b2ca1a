/*
 * Checks that a channel order saved through ChannelListManager is stored on the server and comes
 * back on a device with nothing saved. The test starts the server, checks the login state and
 * auto-registers so that requests have an account. It then waits for the four default "my"
 * channels, moves one channel from "more" into them and syncs that as a ChannelListBean. Finally
 * it resets the manager and clears its singleton, so the fresh instance must fetch the same order
 * from the server.
 */
package com.torbedor.iReader.bookLibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AutoRegister;
import com.torbedor.iReader.account.AutoRegisterCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import channeldata.ChannelJsonEncoder;
import server.StandInServer;

/** The channel save round trip: the order the manager saves comes back from the server on a device with none saved. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListManagerTest {

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 10 ms between checks; the final
     * call is asserted.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /**
     * Keeps the list's order, so comparisons against List.of check the order as well as the
     * members.
     */
    private static List<String> ids(List<Channel> channels) {
        List<String> ids = new ArrayList<>();
        for (Channel c : channels) {
            ids.add(c.id);
        }
        return ids;
    }

    @Test
    public void savedOrderComesBackFromTheServer() throws Exception {
        StandInServer.startShared();
        // The login state is checked before registering, so the register request starts from that
        // state.
        Account.getInstance().checkLoginState(RuntimeEnvironment.getApplication(), null);
        final boolean[] registered = new boolean[1];
        AutoRegister register = new AutoRegister();
        register.setCallback(new AutoRegisterCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(boolean success, int code) {
                registered[0] = success;
            }
        });
        register.tryAutoRegister();
        // Registration must succeed before the manager loads, or its requests have no account.
        waitFor(() -> registered[0]);

        ChannelListManager manager = ChannelListManager.getInstance();
        // The default "my" list holds 4 channels.
        waitFor(() -> manager.getChannelMap().get("channel_my").size() == 4);
        List<Channel> my = new ArrayList<>(manager.getChannelMap().get("channel_my"));
        List<Channel> more = new ArrayList<>(manager.getChannelMap().get("channel_more"));
        // The second "more" channel goes to index 1 of "my": from the asserted result, choice,
        // boy, girl, publish becomes choice, audio, boy, girl, publish.
        my.add(1, more.remove(1));
        ChannelListBean bean = new ChannelListBean();
        bean.userChannelsJson = ChannelJsonEncoder.channelsToJson(my, 0);
        bean.moreChannelsJson = ChannelJsonEncoder.channelsToJson(more, 1);
        bean.activityChannelsJson = ChannelJsonEncoder.channelsToJson(manager.getChannelMap().get("channel_activity"), 2);
        // The ids list carries the new order, the one expected back from the server.
        bean.channelIdsJson = ChannelJsonEncoder.idsToJson(ids(my));
        manager.syncChannelData(bean);
        // Syncing applies the order locally at once.
        assertEquals(List.of("choice", "audio", "boy", "girl", "publish"), ids(manager.getChannelMap().get("channel_my")));

        // Another device of the user: nothing saved there, the list comes from the server.
        Thread.sleep(500);
        manager.reset();
        // reset alone leaves the singleton in place; nulling sInstance makes getInstance build a
        // new manager, as on a fresh device.
        ReflectionHelpers.setStaticField(ChannelListManager.class, "sInstance", null);
        ChannelListManager fresh = ChannelListManager.getInstance();
        // The fresh manager starts with nothing saved, so reaching 5 means the server's list
        // arrived.
        waitFor(() -> fresh.getChannelMap().get("channel_my").size() == 5);
        assertEquals(List.of("choice", "audio", "boy", "girl", "publish"), ids(fresh.getChannelMap().get("channel_my")));
        // With audio moved out, "more" keeps comic and free.
        assertEquals(List.of("comic", "free"), ids(fresh.getChannelMap().get("channel_more")));
    }
}
