package catalog;

/** A tap or long press on a row of the catalogue window: the row's item, the adapter that holds it and the tab. */
public interface OnCatalogItemClickListener {
    void onItemClick(Object obj, Object sender, int type);

    /**
     * A long press gives the same three arguments as a tap.
     */
    void onItemLongClick(Object obj, Object sender, int type);
}
