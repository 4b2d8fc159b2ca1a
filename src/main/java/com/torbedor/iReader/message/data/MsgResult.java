/*
 * Parses a message service reply. It checks the code first and throws on failure. On success it
 * fills a MsgBody with the messages and their counts, and sets lastId to the id of the last parsed
 * message.
 */
package com.torbedor.iReader.message.data;

import com.torbedor.iReader.exception.JSONCodeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A reply of the message service: its code, message and body. */
public class MsgResult<T> {
    public int code;
    public String msg;
    public T body;

    /** A message page reply; a code other than 0 throws JSONCodeException with it. */
    public static MsgResult<MsgBody> parse(String text) throws JSONException, JSONCodeException {
        JSONObject json = new JSONObject(text);
        MsgResult<MsgBody> result = new MsgResult<>();
        // A missing code defaults to -1, so a reply without one is thrown as an error rather than
        // taken as success.
        result.code = json.optInt("code", -1);
        result.msg = json.optString("msg");
        if (result.code != 0) {
            throw new JSONCodeException(result.code, result.msg);
        }
        // A successful reply with no body object returns a result whose body is null.
        JSONObject b = json.optJSONObject("body");
        if (b != null) {
            MsgBody body = new MsgBody();
            JSONArray list = b.optJSONArray("list");
            // A missing list leaves the page empty; an element that is not an object makes
            // getJSONObject throw JSONException.
            for (int i = 0; list != null && i < list.length(); i++) {
                body.getMsgList().add(MsgItemData.fromJson(list.getJSONObject(i)));
            }
            body.setTotalCount(b.optInt("total"));
            body.setUnreadCount(b.optInt("unread"));
            // Example: ids "a", "b", "c" give lastId "c"; an empty page gives null.
            body.setLastId(body.getMsgList().isEmpty() ? null : body.getMsgList().get(body.getMsgList().size() - 1).getId());
            result.body = body;
        }
        return result;
    }
}
