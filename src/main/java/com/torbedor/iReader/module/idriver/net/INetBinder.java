/*
 * Declares the network calls that the app hands its modules. Each request takes an IHttpListener
 * for its events and returns the int handle that cancelHttpChannel takes. transact and
 * transactObject carry further commands, as a Bundle or as a command number with an object.
 */
package com.torbedor.iReader.module.idriver.net;

import android.os.Bundle;

import com.torbedor.iReader.module.idriver.Callback;

import java.util.Map;

/** The network bridge that the app offers its modules; each request returns a handle for cancelHttpChannel. */
public interface INetBinder {
    int getUrlString(String url, byte[] sData, int iDataType, IHttpListener httpListener);

    int getUrlString(String url, Map map, IHttpListener httpListener);

    int getUrlByteArray(String url, byte[] sData, IHttpListener httpListener);

    int getUrlFile(String url, String sFileName, IHttpListener httpListener);

    int onPost(String name, Map<String, String> map, IHttpListener httpListener);

    void cancelHttpChannel(int handle);

    void addSignParam(Map<String, String> map);

    String appendURLParamNoSign(String url);

    String getPhpBaseUrl();

    Bundle transact(Bundle bundle, Callback callback);

    Object transactObject(int cmd, Object data, Callback callback);
}
