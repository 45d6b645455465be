/*
 * Shows an ordered map of dates to marks as grid cells, one per entry. The entries are copied into
 * a list when the adapter is built, which keeps the map's insertion order and lets a position
 * index the list directly.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kz.seltevan.univer.android.R;

/**
 * One mark_item grid cell per date, in the map's order, with the mark under it.
 */
public class MarksAdapter extends BaseAdapter {
    private Context context;
    private List<Map.Entry<String, String>> marks;

    @SuppressWarnings("unchecked")
    public MarksAdapter(Context context, LinkedHashMap marks) {
        this.context = context;
        // The entries are listed only here, so entries added to the map later are not shown. The
        // unchecked cast expects String keys and values.
        this.marks = new ArrayList<>(((LinkedHashMap<String, String>) marks).entrySet());
    }

    @Override
    public int getCount() {
        return marks.size();
    }

    @Override
    public Object getItem(int position) {
        return marks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated only when there is none to reuse. Both texts are set every time,
        // so a reused cell shows only its new entry.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.mark_item, parent, false);
        ((TextView) convertView.findViewById(R.id.date)).setText(marks.get(position).getKey());
        ((TextView) convertView.findViewById(R.id.mark)).setText(marks.get(position).getValue());
        return convertView;
    }
}
