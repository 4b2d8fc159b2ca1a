package com.torbedor.iReader.module.idriver.net;

/** A module's listener for network events; codes as HttpChannel's, payloads as the DATA_ON_* beans. */
public interface IHttpListener {
    /**
     * data is cast by eventType: 4 gives DATA_ON_RECV, 7 DATA_ON_FILE and 11 DATA_ON_ERR_STATUS.
     */
    void onHttpEvent(int eventType, Object data);
}
