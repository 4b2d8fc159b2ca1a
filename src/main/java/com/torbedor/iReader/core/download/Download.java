package com.torbedor.iReader.core.download;

/** One running download of a book file; finishing it takes it off its manager's list. */
public class Download {
    private final String mFilePath;
    private final com.torbedor.iReader.core.ebk3.CloudBookManager mManager;
    private boolean mFinished;

    public Download(com.torbedor.iReader.core.ebk3.CloudBookManager manager, String filePath) {
        mManager = manager;
        mFilePath = filePath;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public boolean isFinished() {
        return mFinished;
    }

    public void finish() {
        mFinished = true;
        // Calling finish a second time asks the manager to remove the same path again.
        mManager.remove(mFilePath);
    }
}
