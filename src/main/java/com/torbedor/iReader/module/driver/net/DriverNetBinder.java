/*
 * Adapts the app's own HTTP classes to the INetBinder interface. Each request method creates a
 * fresh channel, attaches a wrapper around the caller's IHttpListener, starts the request and
 * returns the channel's hashCode as an int handle. The wrappers convert the library's progress,
 * file and error payloads into the interface's bean types, so listeners get those beans in place
 * of library objects. Each handle maps to a weakly held channel, which cancelHttpChannel looks up
 * later to stop the request.
 */
package com.torbedor.iReader.module.driver.net;

import android.os.Bundle;

import com.torbedor.iReader.account.AccountRequestBase;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.net.IHttpListener;
import com.torbedor.iReader.module.idriver.net.INetBinder;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_ERR_STATUS;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_FILE;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_RECV;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.ChannelListener;
import com.torbedor.net.ErrStatus;
import com.torbedor.net.FileInfo;
import com.torbedor.net.RecvProgress;
import com.torbedor.net.NetChannel;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@VersionCode(761)
public class DriverNetBinder implements INetBinder {
    /**
     * Values are weak references, so this map alone does not keep a channel alive; if a channel
     * has been collected, a later cancel with its handle does nothing. Entries are removed only by
     * cancelHttpChannel, and ConcurrentHashMap allows puts and removes from several threads.
     */
    private ConcurrentHashMap<Integer, WeakReference<HttpClientHandle>> channels = new ConcurrentHashMap<>();
    @Override
    public int getUrlString(String url, byte[] sData, int iDataType, IHttpListener httpListener) {
        HttpChannel mHttpChannel = new HttpChannel();
        HttpEventListener mHttpEventListener = wrapHttpListener(httpListener);
        mHttpChannel.setOnHttpEventListener(mHttpEventListener);
        // A null body selects GET and anything else selects POST. Both pass the url through
        // URL.appendURLParam, and iDataType is passed on unchanged.
        if (sData == null) {
            mHttpChannel.getUrlString(URL.appendURLParam(url), iDataType, 0);
        } else {
            mHttpChannel.postUrlString(URL.appendURLParam(url), sData, iDataType, 0);
        }
        int hashCode = mHttpChannel.hashCode();
        channels.put(hashCode, new WeakReference<>(mHttpChannel));
        return hashCode;
    }

    @Override
    public int getUrlString(String url, Map map, IHttpListener httpListener) {

        HttpChannel mHttpChannel = new HttpChannel();
        HttpEventListener mHttpEventListener = wrapHttpListener(httpListener);
        mHttpChannel.setOnHttpEventListener(mHttpEventListener);
        // Unlike the other request methods, this one posts the url as given, without
        // URL.appendURLParam.
        mHttpChannel.postUrlString(url, map);
        int hashCode = mHttpChannel.hashCode();
        channels.put(hashCode, new WeakReference<>(mHttpChannel));
        return hashCode;
    }

    @Override
    public int getUrlByteArray(String url, byte[] sData, IHttpListener httpListener) {
        HttpChannel mHttpChannel = new HttpChannel();
        HttpEventListener mHttpEventListener = wrapHttpListener(httpListener);
        mHttpChannel.setOnHttpEventListener(mHttpEventListener);
        mHttpChannel.getUrlByteArray(URL.appendURLParam(url), sData);
        int hashCode = mHttpChannel.hashCode();
        channels.put(hashCode, new WeakReference<>(mHttpChannel));
        return hashCode;
    }

    @Override
    public int getUrlFile(String url, String sFileName, IHttpListener httpListener) {
        HttpChannel mHttpChannel = new HttpChannel();
        HttpEventListener mHttpEventListener = wrapHttpListener(httpListener);
        mHttpChannel.setOnHttpEventListener(mHttpEventListener);
        mHttpChannel.downloadFile(URL.appendURLParam(url), sFileName);
        int hashCode = mHttpChannel.hashCode();
        channels.put(hashCode, new WeakReference<>(mHttpChannel));
        return hashCode;

    }

    @Override
    public int onPost(String name, Map<String, String> map, IHttpListener httpListener) {
        // NetChannel takes its listener in the constructor and goes into the same map, which
        // requires it to be an HttpClientHandle, so the same cancel path covers it.
        NetChannel mNetChannel = new NetChannel(wrapCallbackListener(httpListener));
        mNetChannel.post(name, map);
        int hashCode = mNetChannel.hashCode();
        channels.put(hashCode, new WeakReference<>(mNetChannel));
        return hashCode;
    }

    @Override
    public void cancelHttpChannel(int handle) {
        // The entry is removed before the cancel, so a repeated call with the same handle is a
        // no-op. An unknown handle, or a channel that has already been collected, is ignored.
        WeakReference<HttpClientHandle> rmv = channels.remove(handle);
        if (rmv != null && rmv.get() != null) {
            rmv.get().cancel();
        }
    }

    private HttpEventListener wrapHttpListener(IHttpListener httpListener) {

        // A null listener yields a null wrapper, so the channel gets no listener at all. Only the
        // three payload events are converted, and every other event code passes its data through
        // untouched. Each conversion casts, so a payload of an unexpected type would throw
        // ClassCastException.
        return httpListener != null ? new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle headHandle, int iEventCode, Object a_data) {
                Object data = a_data;
                switch (iEventCode) {
                    case HttpChannel.EVENT_RECV_PROGRESS:
                        data = toRecvData(a_data);
                        break;
                    case HttpChannel.EVENT_FILE:
                        data = toFileData(a_data);
                        break;
                    case HttpChannel.EVENT_ERR_STATUS:
                        data = toErrStatus(a_data);
                        break;
                }
                httpListener.onHttpEvent(iEventCode, data);
            }
        } : null;
    }

    private ChannelListener wrapCallbackListener(IHttpListener httpListener) {

        // Does the same conversion as wrapHttpListener, but in NetChannel's callback shape, and
        // matches NetChannel events against HttpChannel's event constants.
        return httpListener != null ? new ChannelListener() {
            @Override
            public void onChannelEvent(int iEventCode, Object a_data) {
                Object data = a_data;
                switch (iEventCode) {
                    case HttpChannel.EVENT_RECV_PROGRESS:
                        data = toRecvData(a_data);
                        break;
                    case HttpChannel.EVENT_FILE:
                        data = toFileData(a_data);
                        break;
                    case HttpChannel.EVENT_ERR_STATUS:
                        data = toErrStatus(a_data);
                        break;
                }
                httpListener.onHttpEvent(iEventCode, data);
            }
        } : null;
    }

    /**
     * Copies field by field into a new interface bean, so the listener never receives the library
     * instance.
     */
    private DATA_ON_RECV toRecvData(Object a_data) {
        DATA_ON_RECV recv = new DATA_ON_RECV();
        recv.contentLength = ((RecvProgress) a_data).contentLength;
        recv.recvLength = ((RecvProgress) a_data).recvLength;
        return recv;
    }

    private DATA_ON_FILE toFileData(Object a_data) {
        DATA_ON_FILE file = new DATA_ON_FILE();
        file.lastModified = ((FileInfo) a_data).lastModified;
        file.filePathName = ((FileInfo) a_data).filePathName;
        file.fileSize = ((FileInfo) a_data).fileSize;
        file.fileWriteLength = ((FileInfo) a_data).fileWriteLength;
        return file;
    }

    private DATA_ON_ERR_STATUS toErrStatus(Object a_data) {
        DATA_ON_ERR_STATUS err = new DATA_ON_ERR_STATUS();
        err.statusCode = ((ErrStatus) a_data).statusCode;
        err.data = ((ErrStatus) a_data).data;
        return err;
    }

    @Override
    public void addSignParam(Map<String, String> map) {
        // Adds the common account parameters to the caller's map in place.
        AccountRequestBase.appendCommonParams(map);
    }

    @Override
    public String appendURLParamNoSign(String url) {
        return URL.appendURLParamNoSign(url);
    }

    @Override
    public String getPhpBaseUrl() {
        return URL.URL_BASE_PHP;
    }

    @Override
    public Bundle transact(Bundle bundle, Callback callback) {
        // Every call returns null, so callers get no reply from this binder.
        return null;
    }

    @Override
    public Object transactObject(int cmd, Object data, Callback callback) {
        return null;
    }
}
