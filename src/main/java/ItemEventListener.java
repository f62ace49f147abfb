/**
 * Receives notice that a response item was selected, added, removed or changed.
 */
public interface ItemEventListener {
    void onItemSelected(Response item);

    void onItemAdded(Response item);

    void onItemRemoved(Response item);

    void onItemChanged(Response item);
}
