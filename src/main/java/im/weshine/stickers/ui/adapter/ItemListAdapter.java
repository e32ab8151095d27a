/*
 * Hands the MultiTypeAdapter an empty list at construction and exposes that same list instance
 * through getItems.
 */
package im.weshine.stickers.ui.adapter;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

public final class ItemListAdapter extends MultiTypeAdapter {
    private List<Object> items = new ArrayList<>();

    public ItemListAdapter() {
        setItems(items);
    }

    public final List<Object> getItems() {
        return this.items;
    }
}
