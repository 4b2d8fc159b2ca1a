/*
 * Exercises EpubTask through PackTask, a subclass that records what onFinish receives, and then
 * ChapPackTaskManager's cancelAll and start. The first test moves one task through execute, pause,
 * resume, fail and clone, checking the status at each step. The second test needs StandInServer
 * and waits for a manager callback. The manager is a singleton, so its tasks are shared across the
 * tests.
 */
package epub.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import chappack.ChapPackTask;
import com.torbedor.iReader.core.serializedEpub.ChapPackKeys;
import server.StandInServer;
import support.Screens;
import task.TaskBase;

/** A chapter-pack task runs, pauses, resumes, its failure reaches onFinish, and the manager cancels the waiting ones. */
@RunWith(RobolectricTestRunner.class)
public class EpubTaskTest {

    /**
     * Fixes the task type at 1 and the key at book_7_pack_1_10, and keeps onFinish's result in
     * fields that the asserts read.
     */
    static class PackTask extends EpubTask {
        Boolean finished;
        JSONObject result;

        @Override
        public void onFinish(boolean success, Object data) {
            // The base handling runs first, and only then is the outcome recorded.
            super.onFinish(success, data);
            finished = success;
            // The cast holds only if data is a JSONObject, which is what fail delivers.
            result = (JSONObject) data;
        }

        @Override
        protected int getTaskType() {
            return 1;
        }

        @Override
        protected String getTaskKey() {
            return "book_7_pack_1_10";
        }
    }

    @Test
    public void failReachesOnFinishWithItsReason() throws Exception {
        PackTask task = new PackTask();
        task.execute();
        task.pause();
        assertEquals(TaskBase.STATUS_PAUSE, task.getStatus());
        task.resume();
        assertEquals(TaskBase.STATUS_RUNNING, task.getStatus());

        // fail reaches onFinish with false and a JSON object holding taskKey, reason and the
        // task's toString.
        task.fail("no network");
        assertFalse(task.finished);
        assertEquals(TaskBase.STATUS_FAIL, task.getStatus());
        assertEquals("book_7_pack_1_10", task.result.getString("taskKey"));
        assertEquals("no network", task.result.getString("reason"));
        assertEquals(task.toString(), task.result.getString("task"));

        // The clone of a failed task comes back in STATUS_WAIT.
        PackTask copy = (PackTask) task.clone();
        assertEquals(TaskBase.STATUS_WAIT, copy.getStatus());

        // A task still waiting in the manager is cancelled when the reader leaves.
        ChapPackTask waiting = new ChapPackTask(ChapPackKeys.getDownloadTaskKey("7"));
        ChapPackTaskManager.getInstance().addTask(waiting, null);
        // cancelAll moves waiting tasks to STATUS_CANCEL and removes them, so the manager no
        // longer knows the key.
        ChapPackTaskManager.getInstance().cancelAll();
        assertEquals(TaskBase.STATUS_CANCEL, waiting.getStatus());
        assertFalse(ChapPackTaskManager.getInstance().hasTask(waiting.getKey()));
    }

    @Test
    public void keyStillOnItsWayWhenTheManagerStartsIsHeardFromTheServer() throws Exception {
        // start() leaves a chapter's key that is being fetched to its server answer, which its callback hears.
        StandInServer.startShared();
        // Clears the provider's stored state, so no token kept from earlier tests satisfies the
        // last assert.
        ChapterTokenProvider.reset();
        // A one-element array lets the lambda write the result; null means the callback has not
        // run yet.
        final Boolean[] heard = new Boolean[1];
        ChapPackTaskManager.getInstance().addTask(new ChapterTokenProvider(8201, 1, false),
                (task, success, data) -> heard[0] = success);
        ChapPackTaskManager.getInstance().start(null);
        Screens.waitFor(() -> heard[0] != null);
        assertTrue(heard[0]);
        // The token for chapter 8201, 1 can be loaded once the callback has reported success.
        assertNotNull(ChapterTokenProvider.loadToken(8201, 1, new StringBuilder()));
    }
}
