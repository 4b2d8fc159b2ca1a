package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.online.ui.booklist.ActivityBookListComment;

/** Opens a book list's comments; the caller gets request code 4355 back, with the extra commentCount. */
public class BookListCommentEntrance {
    public static final int REQUEST_CODE = 4355;

    public static void openComment(Activity activity, String bookListId, String bookListName, String canAdd) {
        Intent intent = new Intent(activity, ActivityBookListComment.class);
        intent.putExtra(ActivityBookListComment.EXTRA_ID, bookListId);
        intent.putExtra(ActivityBookListComment.EXTRA_NAME, bookListName);
        intent.putExtra(ActivityBookListComment.EXTRA_CAN_ADD, canAdd);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
