package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailEdit;
import com.torbedor.iReader.online.ui.booklist.detail.BookListRequest;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.net.ChannelListener;
import com.vellelor.iReader.shiguang.R;

import org.json.JSONArray;
import org.json.JSONObject;

/** The book lists' screens: a list's detail (by its page URL), its owner's edit screen and all its readers' additions. */
public class BookListEntrance {
    public static final int REQUEST_EDIT = 4354;

    /** The detail of the list, page://main/BookListDetailFragment with the argument bookListId. */
    public static void openBookListDetail(Activity activity, String bookListId) {
        Bundle args = new Bundle();
        args.putString("bookListId", bookListId);
        PluginRely.startActivityOrFragment(activity, "page://main/BookListDetailFragment", args);
    }

    public static void openBookListEdit(Activity activity, String bookListId, String bookListName) {
        Intent intent = new Intent(activity, ActivityDetailEdit.class);
        intent.putExtra("bookListId", bookListId);
        intent.putExtra("bookListName", bookListName);
        activity.startActivityForResult(intent, REQUEST_EDIT);
    }

    /** All the books that readers added to the list, in a dialog over the activity. */
    public static void openReplenishMore(final Activity activity, int total, String bookListId, final String bookListName,
                                         String canAdd) {
        new BookListRequest().requestAdditions(bookListId, new ChannelListener() {
            @Override
            public void onChannelEvent(int eventType, final Object data) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray books = new JSONObject((String) data).getJSONArray("body");
                            String[] rows = new String[books.length()];
                            for (int i = 0; i < rows.length; i++) {
                                rows[i] = books.getJSONObject(i).getString("name") + " · "
                                        + books.getJSONObject(i).getString("author");
                            }
                            new AlertDialog.Builder(activity).setTitle(bookListName).setItems(rows, null).show();
                        } catch (Exception e) {
                            APP.showToast(R.string.tip_net_error);
                        }
                    }
                });
            }
        });
    }
}
