package com.torbedor.iReader.fileDownload;

import android.content.Intent;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.RecvProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import task.TaskBase;

/**
 * The download of one file into its path. Each change of its state is broadcast as
 * FileDownloadManager.ACTION_DOWNLOAD_CHANGED with the file's path. A skin's zip is unpacked into
 * its skin folder when it arrives.
 */
public class FileDownload extends TaskBase {

    public final FileDownloadInfor mFileProperty;
    private HttpChannel mChannel;

    public FileDownload(FileDownloadInfor fileProperty) {
        mFileProperty = fileProperty;
    }

    @Override
    public void execute() {
        super.execute();
        final DOWNLOAD_INFO info = mFileProperty.mDownload_INFO;
        info.downloadStatus = DOWNLOAD_INFO.STATUS_RUNNING;
        info.fileCurrSize = info.downloadSize = 0;
        final String tmp = info.filePathName + ".tmp";
        mChannel = new HttpChannel();
        mChannel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, int eventType, Object data) {
                if (eventType == HttpChannel.EVENT_RECV_PROGRESS) {
                    RecvProgress p = (RecvProgress) data;
                    info.fileTotalSize = (int) Math.max(p.contentLength, 0);
                    info.fileCurrSize = info.downloadSize = (int) p.recvLength;
                    notifyChanged();
                } else if (eventType == HttpChannel.EVENT_FILE) {
                    FILE.delete(info.filePathName);
                    if (FILE.rename(tmp, info.filePathName) && unpack()) {
                        info.downloadStatus = DOWNLOAD_INFO.STATUS_FINISH;
                        info.fileCurrSize = info.downloadSize = info.fileTotalSize = (int) FILE.getSize(info.filePathName);
                        onFinish(true, info);
                    } else {
                        info.downloadStatus = DOWNLOAD_INFO.STATUS_FAIL;
                        onFinish(false, info);
                    }
                    notifyChanged();
                } else if (eventType == HttpChannel.EVENT_ERROR || eventType == HttpChannel.EVENT_ERR_STATUS) {
                    FILE.delete(tmp);
                    prepareFail();
                    info.downloadStatus = DOWNLOAD_INFO.STATUS_FAIL;
                    notifyChanged();
                }
            }
        });
        notifyChanged();
        mChannel.downloadFile(info.downloadUrl, tmp);
    }

    /** Stops the transfer; a later execute starts it over. */
    @Override
    public void pause() {
        super.pause();
        if (mChannel != null) {
            mChannel.cancel();
        }
        mFileProperty.mDownload_INFO.downloadStatus = DOWNLOAD_INFO.STATUS_PAUSE;
        notifyChanged();
    }

    private boolean unpack() {
        if (mFileProperty.mType != FileDownloadInfor.TYPE_SKIN) {
            return true;
        }
        File dir = new File(FileDownloadConfig.getSkinUnzipDstPath(mFileProperty.mShowName));
        dir.mkdirs();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(mFileProperty.mDownload_INFO.filePathName))) {
            boolean any = false;
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory()) {
                    continue;
                }
                try (FileOutputStream out = new FileOutputStream(new File(dir, new File(e.getName()).getName()))) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                }
                any = true;
            }
            return any;
        } catch (IOException e) {
            return false;
        }
    }

    private void notifyChanged() {
        Intent intent = new Intent(FileDownloadManager.ACTION_DOWNLOAD_CHANGED);
        intent.putExtra(FileDownloadManager.EXTRA_FILE_PATH, mFileProperty.mDownload_INFO.filePathName);
        ActionManager.sendBroadcast(intent);
    }
}
