/*
 * Keeps an in-memory PrivilegeData mirrored with persistent storage through PrivilegeSp. The
 * constructor loads the stored state. fetchRemote sends a PrivilegeRequest with this object as the
 * callback, and updateData merges the result field by field, writing only changed fields and
 * broadcasting once if anything changed. The expiry stamp is stored encrypted with a lazily
 * generated key. isPrivileged requires both an active status and an expiry later than the current
 * server time.
 */
package privilege;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.CryptUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

public class PrivilegeRepository implements ResultCallback {
    
    /**
     * Created on the first fetch and reused afterwards. Its loading flag makes overlapping
     * fetchRemote calls no-ops while a request is in flight.
     */
    private PrivilegeRequest requester;
    private PrivilegeData privilegeData;
    /**
     * Generated on first use by getKey and reused for every later encrypt and decrypt.
     */
    private String decryptKey;
    
    public PrivilegeRepository() {
        loadFromStorage();
    }
    
    /**
     * Always leaves privilegeData non-null. Missing stored values come back as "" URLs and date,
     * status 0, and expiry -1.
     */
    private void loadFromStorage() {
        privilegeData = new PrivilegeData();
        privilegeData.setFullScreenOrderUrl(PrivilegeSp.getFullScreenOrderUrl());
        privilegeData.setHalfScreenOrderUrl(PrivilegeSp.getHalfScreenOrderUrl());
        privilegeData.setStatus(PrivilegeSp.getStatus());
        privilegeData.setExpireTime(loadExpireStamp());
        privilegeData.setExpireDate(PrivilegeSp.getExpireDate());
    }
    
    public void fetchRemote() {
        if (requester == null) {
            requester = new PrivilegeRequest(this);
        }
        requester.requestPrivilege();
    }
    
    /**
     * Storage is cleared before reloading, so the reload yields status 0, empty strings and expiry
     * -1. No update broadcast is sent here.
     */
    public void reset() {
        PrivilegeSp.setExpireDate("");
        PrivilegeSp.setExpireTimeStamp("");
        PrivilegeSp.setHalfScreenOrderUrl("");
        PrivilegeSp.setFullScreenOrderUrl("");
        PrivilegeSp.setStatus(0);
        privilegeData = null;
        loadFromStorage();
    }
    
    /**
     * Null input is ignored. Each differing field is written to both memory and storage, and at
     * most one broadcast goes out per call. Example: only the status changes from 0 to 1, so one
     * status write happens and one broadcast is sent.
     */
    public void updateData(PrivilegeData freeData) {
        if (freeData != null) {
            boolean needSend = false;
            if (privilegeData != null) {
                if (privilegeData.getStatus() != freeData.getStatus()) {
                    needSend = true;
                    privilegeData.setStatus(freeData.getStatus());
                    PrivilegeSp.setStatus(freeData.getStatus());
                }
                if (!privilegeData.getFullScreenOrderUrl().equals(freeData.getFullScreenOrderUrl())) {
                    needSend = true;
                    privilegeData.setFullScreenOrderUrl(freeData.getFullScreenOrderUrl());
                    PrivilegeSp.setFullScreenOrderUrl(freeData.getFullScreenOrderUrl());
                }
                if (!privilegeData.getHalfScreenOrderUrl().equals(freeData.getHalfScreenOrderUrl())) {
                    needSend = true;
                    privilegeData.setHalfScreenOrderUrl(freeData.getHalfScreenOrderUrl());
                    PrivilegeSp.setHalfScreenOrderUrl(freeData.getHalfScreenOrderUrl());
                }
                if (!privilegeData.getExpireDate().equals(freeData.getExpireDate())) {
                    needSend = true;
                    privilegeData.setExpireDate(freeData.getExpireDate());
                    PrivilegeSp.setExpireDate(freeData.getExpireDate());
                }
                if (privilegeData.getExpireTime() != freeData.getExpireTime()) {
                    needSend = true;
                    privilegeData.setExpireTime(freeData.getExpireTime());
                    // The expiry goes through saveExpireStamp so it is stored encrypted, unlike
                    // the other fields.
                    saveExpireStamp(freeData.getExpireTime());
                }
            } else {
                // With no current snapshot the incoming object is adopted as is, every field is
                // persisted, and a broadcast is always sent.
                privilegeData = freeData;
                PrivilegeSp.setStatus(freeData.getStatus());
                PrivilegeSp.setFullScreenOrderUrl(freeData.getFullScreenOrderUrl());
                PrivilegeSp.setHalfScreenOrderUrl(freeData.getHalfScreenOrderUrl());
                PrivilegeSp.setExpireDate(freeData.getExpireDate());
                saveExpireStamp(freeData.getExpireTime());
                needSend = true;
            }
            if (needSend) {
                sendUpdateBroadcast();
            }
        }
    }
    
    /**
     * Local (in-process) broadcast. Receivers must register for this exact action string to learn
     * that privilege data changed.
     */
    private void sendUpdateBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.torbedor.iReader.dj.privilegeBroadCast");
        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
    }
    
    public boolean isPrivileged() {
        // Reads status from memory when present, otherwise from storage. Both the status and the
        // expiry must pass.
        boolean status = isActiveStatus(privilegeData != null ? privilegeData.getStatus() : PrivilegeSp.getStatus());
        return status && isNotExpired();
    }
    
    public String getFullScreenOrderUrl() {
        String s = privilegeData != null ? privilegeData.getFullScreenOrderUrl() : PrivilegeSp.getFullScreenOrderUrl();
        // The empty-URL fallbacks differ per page: the full-screen page falls back to
        // URL_DEFAULT_MINE.
        return TextUtils.isEmpty(s) ? PrivilegeConstants.URL_DEFAULT_MINE : s;
    }
    
    public String getHalfScreenOrderUrl() {
        String s = privilegeData != null ? privilegeData.getHalfScreenOrderUrl() : PrivilegeSp.getHalfScreenOrderUrl();
        return TextUtils.isEmpty(s) ? PrivilegeConstants.URL_DEFAULT_BOOK : s;
    }
    
    public String getExpireDate() {
        return privilegeData != null ? privilegeData.getExpireDate() : PrivilegeSp.getExpireDate();
    }
    
    /**
     * Invoked from PrivilegeRequest's posted runnable, so it runs on the thread of
     * APP.getCurrHandler().
     */
    @Override
    public void onSuccess(Object o) {
        PrivilegeData freeData = (PrivilegeData) o;
        handleData(freeData);
    }
    
    public void handleData(PrivilegeData data) {
        if (data != null) {
            updateData(data);
        }
    }
    
    @Override
    public void onError(int status, String msg) {
    
    }
    
    private boolean isNotExpired() {
        // The server time is in milliseconds and the expiry is in seconds. Example: a server time
        // of 5000 ms gives 5 s, so an expiry of 6 passes and an expiry of 5 fails. A non-positive
        // time always fails.
        return (getServerTime() > 0) && (getExpireTime() > getServerTime() / 1000);
    }
    
    private long getServerTime() {
        LOG.D("lyy_timeStamp", "getServerTimeOrPhoneTime时间戳：  " + Util.getServerTimeOrPhoneTime());
        
        return Util.getServerTimeOrPhoneTime();
    }
    
    /**
     * Returns -1 when nothing is stored or decryption yields an empty string. Exceptions are
     * reported to CrashHandler.
     */
    private long loadExpireStamp() {
        long stamp = -1;
        String timeSeconds = PrivilegeSp.getExpireTimeStamp();
        if (!StringUtil.isEmpty(timeSeconds)) {
            try {
                String decryptTime = CryptUtil.decrypt(timeSeconds, getKey());
                if (!StringUtil.isEmpty(decryptTime)) {
                    stamp = Long.parseLong(decryptTime);
                }
            } catch (Exception e) {
                CrashHandler.throwCustomCrash("PRIVILEGE_CRASH", e);
                e.printStackTrace();
            }
        }
        
        return stamp;
    }
    
    /**
     * If encryption fails, the previously stored stamp stays in storage while memory already holds
     * the new value.
     */
    private void saveExpireStamp(long timeStamp) {
        try {
            String encyptStr = CryptUtil.encrypt(String.valueOf(timeStamp), getKey());
            PrivilegeSp.setExpireTimeStamp(encyptStr);
        } catch (Exception e) {
            CrashHandler.throwCustomCrash("PRIVILEGE_CRASH", e);
            e.printStackTrace();
        }
    }
    
    private String getKey() {
        if (TextUtils.isEmpty(decryptKey)) {
            decryptKey = CryptUtil.generateKey("");
        }
        return decryptKey;
    }
    
    /**
     * Memory first; otherwise the stamp is decrypted from storage on every call.
     */
    private long getExpireTime() {
        return privilegeData != null ? privilegeData.getExpireTime() : loadExpireStamp();
    }
    
    private boolean isActiveStatus(int status) {
        return status == PrivilegeConstants.STATUS_ACTIVE;
    }
}
