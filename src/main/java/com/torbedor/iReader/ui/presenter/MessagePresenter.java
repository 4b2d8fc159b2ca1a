/*
 * Keeps one message group's list, its counts and its checked rows for the fragment. Every server
 * call goes through request, which appends the user and group, signs the URL, uses GET without a
 * form and POST with one, and drops replies once the fragment has lost its view. A thrown
 * exception from a reply's onResult, such as a parse error or a nonzero code from checkCode, is
 * routed to onError. Pages are fetched by cursor: each later page starts after the id of the last
 * row held. Both setPage and setUnreadCount push the unread count to PushManager under the group
 * key.
 */
package com.torbedor.iReader.ui.presenter;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.message.data.MsgBody;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.data.MsgResult;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.ui.fragment.MessageBaseFragment;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A message list's data: its pages from the server (each after the last message shown), deleting
 * one or the checked ones, marking all read, the checked rows and the unread count.
 */
public class MessagePresenter extends FragmentPresenter<MessageBaseFragment> {

    /**
     * Sent as the "size" parameter on every page request.
     */
    public static final int PAGE_SIZE = 10;

    /**
     * Refreshes clear and refill this same list instead of replacing it, so a reference the
     * fragment holds stays current.
     */
    public List<MsgItemData> msgList = new ArrayList<>();

    private int mTotalCount;
    private int mUnreadCount;
    /**
     * Set when the page is restored from saved data, and the next refreshData uses it up once in
     * place of a request.
     */
    private boolean mHasSavedData;
    /**
     * Makes the show event go out at most once until setHasSendShowEvent resets it.
     */
    private boolean mHasSendShowEvent;

    /** What a request's reply goes to. */
    private interface Reply {
        void onResult(String text) throws Exception;

        void onError(Exception e);
    }

    public MessagePresenter(MessageBaseFragment view) {
        super(view);
    }

    /**
     * String events go to onResult, and error and bad-status events are wrapped as an Exception
     * built from the event data. Any other event type is ignored.
     */
    private void request(String url, Map<String, String> form, final Reply reply) {
        final HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, int eventType, Object data) {
                if (!isViewAttached()) {
                    return;
                }
                if (eventType == HttpChannel.EVENT_STRING) {
                    try {
                        reply.onResult((String) data);
                    } catch (Exception e) {
                        reply.onError(e);
                    }
                } else if (eventType == HttpChannel.EVENT_ERROR || eventType == HttpChannel.EVENT_ERR_STATUS) {
                    reply.onError(new Exception(String.valueOf(data)));
                }
            }
        });
        // User and group type are added with "&" before signing, as pageUrl also does with its own
        // parameters.
        String signed = URL.appendURLParam(url + "&usr=" + Account.getInstance().getUserName()
                + "&type=" + getGroupType());
        // A null form selects GET, and markAllRead passes an empty map to get a POST with no
        // fields.
        if (form == null) {
            channel.getUrlString(signed);
        } else {
            channel.postUrlString(signed, form);
        }
    }

    private void checkCode(String text) throws Exception {
        JSONObject json = new JSONObject(text);
        // A missing code counts as -1 and fails. For example, {"code":0} passes, while
        // {"code":3,"msg":"x"} throws JSONCodeException with code 3 and message "x".
        if (json.optInt("code", -1) != 0) {
            throw new JSONCodeException(json.optInt("code", -1), json.optString("msg"));
        }
    }

    private String pageUrl(String lastId) {
        // A lastId of "88" adds "&size=10&lastId=88", and a null or empty one asks for the first
        // page.
        return URL.URL_MESSAGE_LIST + "&size=" + PAGE_SIZE + (TextUtils.isEmpty(lastId) ? "" : "&lastId=" + lastId);
    }

    private void setPage(MsgBody body) {
        msgList.clear();
        msgList.addAll(body.getMsgList());
        mTotalCount = body.getTotalCount();
        mUnreadCount = body.getUnreadCount();
        PushManager.getInstance().updateCount(mUnreadCount, getGroupType());
    }

    /** The first page again, with the loading view until it comes (none when the page has saved data). */
    public void refreshData() {
        // The flag is used up here, so only the first refresh after a restore is skipped.
        if (mHasSavedData) {
            mHasSavedData = false;
            return;
        }
        getView().showLoading();
        pullRefresh();
    }

    public void reload() {
        refreshData();
    }

    public void pullRefresh() {
        request(pageUrl(null), null, new Reply() {
            @Override
            public void onResult(String text) throws Exception {
                MsgResult<MsgBody> result = MsgResult.parse(text);
                setPage(result.body);
                // Loading is hidden on both outcomes, including a pull refresh that never showed
                // it.
                getView().hideLoading();
                getView().onRefreshLoaded(result, msgList, true);
                sendShowEvent();
            }

            @Override
            public void onError(Exception e) {
                getView().hideLoading();
                getView().onRefreshFailed(e);
            }
        });
    }

    private void sendShowEvent() {
        // The event is sent only once the list has rows, so an empty first page does not use it
        // up.
        if (!mHasSendShowEvent && !msgList.isEmpty()) {
            mHasSendShowEvent = true;
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "message");
            map.put("page_key", getGroupType());
            BEvent.showEvent(map, true, null);
        }
    }

    public void loadMore() {
        // An empty list has no cursor and fetches the first page. More pages leave the unread
        // count untouched.
        String lastId = msgList.isEmpty() ? null : msgList.get(msgList.size() - 1).getId();
        request(pageUrl(lastId), null, new Reply() {
            @Override
            public void onResult(String text) throws Exception {
                MsgResult<MsgBody> result = MsgResult.parse(text);
                msgList.addAll(result.body.getMsgList());
                mTotalCount = result.body.getTotalCount();
                getView().onLoadMoreLoaded(result);
            }

            @Override
            public void onError(Exception e) {
                getView().onLoadMoreFailed(e);
            }
        });
    }

    public void deleteMessage(final int position, String id) {
        Map<String, String> form = new HashMap<>();
        form.put("ids", id);
        request(URL.URL_MESSAGE_DELETE, form, new Reply() {
            @Override
            public void onResult(String text) throws Exception {
                checkCode(text);
                // The total drops and the row goes only after the server returns code 0. The
                // position is the one captured when the call was made.
                mTotalCount--;
                getView().removeItem(position);
            }

            @Override
            public void onError(Exception e) {
                // A server code comes from JSONCodeException, and a network or parse failure
                // reports -1.
                getView().onDeleteFailed(e instanceof JSONCodeException ? ((JSONCodeException) e).mCode : -1);
            }
        });
    }

    public void markAllRead() {
        request(URL.URL_MESSAGE_READ_ALL, new HashMap<String, String>(), new Reply() {
            @Override
            public void onResult(String text) throws Exception {
                checkCode(text);
                getView().markAllRead();
            }

            @Override
            public void onError(Exception e) {
                getView().onMarkReadFailed();
            }
        });
    }

    /** All read here too: no unread count left for the group. */
    public void markAllReadLocal() {
        PushManager.getInstance().updateCount(0, getGroupType());
    }

    /** Deletes the checked messages (through the page, which then reloads the list). */
    public void deleteChecked() {
        // Checked ids are joined with commas, so checked rows with ids 5 and 9 give "5,9".
        StringBuilder ids = new StringBuilder();
        for (MsgItemData m : msgList) {
            if (m.isChecked()) {
                ids.append(ids.length() == 0 ? "" : ",").append(m.getId());
            }
        }
        // When nothing is checked, no request is made and the page is told at once.
        if (ids.length() == 0) {
            getView().onCheckedDeleteFailed();
            return;
        }
        getView().deleteMessages(ids.toString());
    }

    /** Deletes those messages, then shows the first page again ("refresh_type_by_delete"). */
    public void refreshByType(final String type, String msgIds) {
        // Two chained requests: the delete, then the first page. A failure in either reports
        // onCheckedDeleteError, and type is passed through unchanged to onRefreshWithType.
        Map<String, String> form = new HashMap<>();
        form.put("ids", msgIds);
        request(URL.URL_MESSAGE_DELETE, form, new Reply() {
            @Override
            public void onResult(String text) throws Exception {
                checkCode(text);
                request(pageUrl(null), null, new Reply() {
                    @Override
                    public void onResult(String text) throws Exception {
                        MsgResult<MsgBody> result = MsgResult.parse(text);
                        setPage(result.body);
                        getView().onRefreshWithType(result, msgList, type, true);
                    }

                    @Override
                    public void onError(Exception e) {
                        getView().onCheckedDeleteError();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                getView().onCheckedDeleteError();
            }
        });
    }

    public boolean needShowCloseTip() {
        return false;
    }

    public void setHasSavedData(boolean hasSavedData) {
        mHasSavedData = hasSavedData;
    }

    public boolean hasSendShowEvent() {
        return mHasSendShowEvent;
    }

    public void setHasSendShowEvent(boolean hasSend) {
        mHasSendShowEvent = hasSend;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    /**
     * Unlike setPage, this leaves the unread count and PushManager as they were.
     */
    public void restoreData(MsgBody body) {
        msgList.clear();
        msgList.addAll(body.getMsgList());
        mTotalCount = body.getTotalCount();
    }

    public MessageBaseFragment.CheckListener getCheckListener() {
        return getView().checkListener;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }

    public void setUnreadCount(int count) {
        mUnreadCount = count;
        PushManager.getInstance().updateCount(count, getGroupType());
    }

    public String getGroupType() {
        return getView().getGroupKey();
    }

    public void setItemChecked(int position, boolean checked) {
        // A position outside the list is ignored.
        if (position >= 0 && position < msgList.size()) {
            msgList.get(position).setChecked(checked);
        }
    }

    public void selectAll() {
        for (MsgItemData m : msgList) {
            // Division rows are left unchecked, so after selectAll the checked count equals
            // getOperableCount.
            m.setChecked(!"division".equals(m.getStyle()));
        }
    }

    public void unselectAll() {
        for (MsgItemData m : msgList) {
            m.setChecked(false);
        }
    }

    public int getCheckedCount() {
        int n = 0;
        for (MsgItemData m : msgList) {
            n += m.isChecked() ? 1 : 0;
        }
        return n;
    }

    /** The rows that can be checked (a "division" row can't). */
    public int getOperableCount() {
        int n = 0;
        for (MsgItemData m : msgList) {
            n += "division".equals(m.getStyle()) ? 0 : 1;
        }
        return n;
    }
}
