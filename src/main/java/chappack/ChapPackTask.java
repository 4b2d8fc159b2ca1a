package chappack;

import observer.ObservableTask;

/** Buying or fetching a pack of a book's chapters (the task's key says which, ChapPackKeys). */
public class ChapPackTask extends ObservableTask {

    public ChapPackTask(String key) {
        super(key);
    }
}
