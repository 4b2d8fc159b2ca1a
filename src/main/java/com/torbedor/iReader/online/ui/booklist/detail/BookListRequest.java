/*
 * Wraps the book-list API: each public method names an action and its parameters, and get or post
 * sends it through a fresh HttpChannel. get puts the parameters in the URL's query; post adds
 * common parameters and a signature and sends them as a form. channel filters the channel's events
 * so the caller sees only the text and error ones.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.ChannelListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's book-list requests, signed and made as the signed-in user. Each reply goes to its
 * ChannelListener, on the network's thread: 5 with the reply's text, 0 on an error.
 */
public class BookListRequest {

    public void requestDetail(String id, String editFlag, ChannelListener listener) {
        get("detail", params(id).with("edit", editFlag), listener);
    }

    public void requestBooks(String id, int page, String editFlag, ChannelListener listener) {
        get("books", params(id).with("page", String.valueOf(page)).with("edit", editFlag), listener);
    }

    public void like(String id, ChannelListener listener) {
        get("like", params(id), listener);
    }

    public void addFavorite(String id, ChannelListener listener) {
        get("favorite/add", params(id), listener);
    }

    public void removeFavorite(String id, ChannelListener listener) {
        get("favorite/remove", params(id), listener);
    }

    /** A null name or description is left as it is; the books' changed notes go with it. */
    public void updateBookList(String name, String description, BeanDetail detail, ChannelListener listener) {
        // Every update is keyed by the detail's id; name and description go only when not null.
        Params p = params(detail.mBeanUpdate.mId);
        if (name != null) {
            p.with("name", name);
        }
        if (description != null) {
            p.with("description", description);
        }
        // Only notes marked changed are sent, as one JSON object from book id to note, e.g.
        // {"31":"great"}; with none changed, book_notes is left out.
        JSONObject notes = new JSONObject();
        if (detail.mDetailBookList != null) {
            for (AbsBeanDetail b : detail.mDetailBookList) {
                if (b instanceof BeanDetailBook && ((BeanDetailBook) b).temp.changed) {
                    try {
                        notes.put(b.mBookId, ((BeanDetailBook) b).temp.description);
                    } catch (JSONException e) {
                        // a book id is never null
                    }
                }
            }
        }
        if (notes.length() > 0) {
            p.with("book_notes", notes.toString());
        }
        post("update", p, listener);
    }

    /** Saves the detail's public and add-by-others settings. */
    public void updateSettings(BeanDetail detail, ChannelListener listener) {
        post("settings", params(detail.mBeanUpdate.mId).with("is_public", detail.mBeanUpdate.mIsPublic)
                .with("can_add", detail.mBeanUpdate.mCanAdd), listener);
    }

    public void addBook(String id, int bookId, ChannelListener listener) {
        post("add", params(id).with("book_id", String.valueOf(bookId)), listener);
    }

    /** All the books that readers added to the list. */
    public void requestAdditions(String id, ChannelListener listener) {
        get("additions", params(id), listener);
    }

    public void searchBooks(String keyword, ChannelListener listener) {
        // A search carries no list id, only the keyword.
        post("search", new Params().with("keyword", keyword), listener);
    }

    public void requestComments(String id, ChannelListener listener) {
        get("comments", params(id), listener);
    }

    public void comment(String id, String content, ChannelListener listener) {
        post("comment", params(id).with("content", content), listener);
    }

    /**
     * Keeps insertion order, so the query string and the signed form list parameters as they were
     * added; a null value becomes an empty string.
     */
    private static class Params extends LinkedHashMap<String, String> {
        Params with(String key, String value) {
            put(key, value == null ? "" : value);
            return this;
        }
    }

    private static Params params(String id) {
        return new Params().with("id", id);
    }

    private static void get(String action, Params p, ChannelListener listener) {
        // For requestBooks("12", 3, "true", l) the query reads
        // books?id=12&page=3&edit=true&usr=<user>& before URL.appendURLParam adds to it; a
        // trailing & follows the last pair.
        StringBuilder url = new StringBuilder(URL.URL_BOOKLIST_API).append(action).append('?');
        p.with("usr", Account.getInstance().getUserName());
        for (Map.Entry<String, String> e : p.entrySet()) {
            url.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        channel(listener).getUrlString(URL.appendURLParam(url.toString()));
    }

    private static void post(String action, Params p, ChannelListener listener) {
        // The user name goes in after the action's own parameters.
        p.with("usr", Account.getInstance().getUserName());
        URL.addCommonParams(p);
        // Signed once usr and the common parameters are in, so the signature covers them; a
        // parameter put in after this line would not be covered.
        p.with("sign", URL.sign(p));
        channel(listener).postUrlString(URL.URL_BOOKLIST_API + action, p);
    }

    private static HttpChannel channel(final ChannelListener listener) {
        // A new channel per request, so requests never share a listener.
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, int eventType, Object data) {
                // Other event types are dropped, and with a null listener the reply is ignored.
                if (listener != null && (eventType == HttpChannel.EVENT_STRING || eventType == HttpChannel.EVENT_ERROR)) {
                    listener.onChannelEvent(eventType, data);
                }
            }
        });
        return channel;
    }
}
