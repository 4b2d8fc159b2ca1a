package com.torbedor.iReader.bookshelf.manager;

import com.torbedor.iReader.bookshelf.item.BookItemHolder;

/** Gives a shelf cell's book the marks that come from elsewhere than the database (limit-free). */
public class ShelfItemManager {
    public void bind(BookItemHolder holder) {
        if (holder != null) {
            // Books without a positive server id are never limit-free. The mark is also cleared
            // once the book leaves the free set.
            holder.isLimitFree = holder.bookId > 0 && LimitFreeManager.getInstance().isLimitFree(String.valueOf(holder.bookId));
        }
    }
}
