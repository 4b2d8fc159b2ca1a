/*
 * Adds logging to the TaskBase lifecycle for EPUB tasks: each override calls the superclass first,
 * then logs toString and the subclass-supplied key under one tag. Failures go through fail, which
 * wraps the reason in JSON before reporting an unsuccessful finish.
 */
package epub.task;

import com.torbedor.iReader.tools.LOG;

import task.TaskBase;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EpubTask extends TaskBase
{
    /**
     * If building the JSON throws, the error is only printed and onFinish(false, ...) still runs,
     * possibly with a partly filled object.
     */
    protected void fail(Object data)
    {
        prepareFail();
        JSONObject json = new JSONObject();
        try
        {
            json.put("task", toString());
            json.put("taskKey", getTaskKey());
            json.put("reason", data);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        onFinish(false, json);
    }

    @Override
    public void onFinish(boolean success, Object data)
    {
        super.onFinish(success, data);
        // Success logs at debug level; failure, like cancel and pause, logs at error level.
        if (success)
        {
            LOG.D("SERIALIZEDEPUB", "finish task " + toString() + " success ,taskKey=" + getTaskKey());
        }
        else
        {
            LOG.E("SERIALIZEDEPUB", "finish task " + toString() + " fail ,taskKey=" + getTaskKey());
        }
    }

    @Override
    public void execute()
    {
        super.execute();
        LOG.D("SERIALIZEDEPUB", "execute task " + toString() + ", taskKey=" + getTaskKey());
    }

    @Override
    public void cancel()
    {
        super.cancel();
        LOG.E("SERIALIZEDEPUB", "cancel task " + toString() + ", taskKey=" + getTaskKey());
    }

    @Override
    public void pause()
    {
        super.pause();
        LOG.E("SERIALIZEDEPUB", "pause task " + toString() + " ,taskKey=" + getTaskKey());
    }

    @Override
    public void resume()
    {
        super.resume();
        LOG.D("SERIALIZEDEPUB", "resume task " + toString() + " ,taskKey=" + getTaskKey());
    }

    @Override
    public String toString()
    {
        // Gives the simple class name, "@", then hashCode in hex, e.g. "MyTask@1b6d3586".
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }

    protected abstract int getTaskType();

    protected abstract String getTaskKey();

    public EpubTask cloneTask() throws CloneNotSupportedException
    {
        return (EpubTask) super.clone();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // A subclass that overrides cloneTask changes what clone returns too.
        return cloneTask();
    }
}
