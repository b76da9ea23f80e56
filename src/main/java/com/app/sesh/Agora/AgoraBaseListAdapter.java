/*
 * Generic base for list adapters that keeps a backing list, a context and an inflater, and leaves
 * getView to subclasses. Each mutating method calls notifyDataSetChanged so attached list views
 * redraw.
 */
package com.app.sesh.Agora;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AgoraBaseListAdapter<T> extends BaseAdapter {

    protected Context context;
    protected List<T> objectsList;
    protected LayoutInflater inflater;

    public AgoraBaseListAdapter(Context context) {
        // Starts from an empty ArrayList so add and addList work without a list from the caller.
        this(context, new ArrayList<T>());
    }

    /**
     * The caller's list is kept as given, so the adapter and the caller share the same list.
     */
    public AgoraBaseListAdapter(Context context, List<T> objectsArrayList) {
        this.context = context;
        this.objectsList = objectsArrayList;
        inflater = LayoutInflater.from(context);

    }

    public int getCount() {
        return objectsList.size();
    }

    public T getItem(int position) {
        return objectsList.get(position);
    }

    /**
     * Ids equal positions, so an item's id shifts when items are inserted before it.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Swaps in a new list reference, and later add and remove calls change that list.
     */
    public void updateList(List<T> objectsArrayList) {
        this.objectsList = objectsArrayList;
        notifyDataSetChanged();
    }

    public void add(T object) {
        objectsList.add(object);
        notifyDataSetChanged();
    }

    public void addList(List<T> object) {
        // Inserts at the front; a list [c] followed by addList([a, b]) gives [a, b, c].
        objectsList.addAll(0, object);
        notifyDataSetChanged();
    }

    public List<T> getList() {
        return objectsList;
    }

    public void remove(T object) {
        // Removes the first element equal to the argument and leaves the list unchanged if none
        // matches.
        objectsList.remove(object);
        notifyDataSetChanged();
    }

}
