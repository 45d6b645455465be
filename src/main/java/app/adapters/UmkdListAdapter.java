/*
 * Lists ParcelableGroup entries as umkd_item rows. A view is inflated only when the ListView
 * offers no recycled one, and positions serve as row ids.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.core.shared.data.model.ParcelableGroup;
import kz.seltevan.univer.android.R;

public class UmkdListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Activity activity;
    private List<ParcelableGroup> items;

    public UmkdListAdapter(Activity activity, List<ParcelableGroup> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns entries from the list given to the constructor, which the adapter holds by
        // reference.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.umkd_item, parent, false);

        TextView nameTextView = convertView.findViewById(R.id.name);
        TextView typeTextView = convertView.findViewById(R.id.type);

        // The subtitle fills the name view and the footer the type view; both are set on every
        // bind, so recycled rows show current values.
        ParcelableGroup item = items.get(position);

        nameTextView.setText(item.getSubtitle());
        typeTextView.setText(item.getFooter());

        return convertView;
    }
}
