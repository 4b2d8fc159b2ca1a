/*
 * Callback with no data, called when the shelf notifies.
 */
package shelflistener;

public interface ShelfNotifyListener {
    void onNotify();
}
