/*
 * Adapts a list that the caller owns to an Android list view and passes every row request to the
 * subclass's getItemView. An optional limit caps the number of rows shown.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over the caller's own list that shows at most the limit's number of rows.
 * Subclasses bind a row in getItemView.
 */
public abstract class ItemAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> items;
    /**
     * Integer.MAX_VALUE means there is no cap. With a limit of 3 and 10 items, getCount gives 3.
     */
    private int limit = Integer.MAX_VALUE;

    public ItemAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * The list view only sees a new limit after the adapter is notified of a data change.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public int getCount() {
        return Math.min(items.size(), limit);
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }

    public abstract View getItemView(int position, View convertView, ViewGroup parent);
}
