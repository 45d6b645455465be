/*
 * Binds LocationRecord entries to pair_item rows, one per record in list order. The inflater comes
 * from the activity's system service on first use and is then kept. Recycled rows are refilled,
 * and row ids are positions.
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

import app.core.shared.data.model.LocationRecord;
import kz.seltevan.univer.android.R;

public class PairScheduleAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<LocationRecord> pairs;

    public PairScheduleAdapter(Activity activity, List<LocationRecord> items) {
        this.activity = activity;
        pairs = items;
    }

    @Override
    public int getCount() {
        return pairs.size();
    }

    @Override
    public Object getItem(int position) {
        return pairs.get(position);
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
            convertView = inflater.inflate(R.layout.pair_item, parent, false);

        TextView startTimeTextView = convertView.findViewById(R.id.start_time);
        TextView endTimeTextView = convertView.findViewById(R.id.end_time);
        TextView nameTextView = convertView.findViewById(R.id.name);
        TextView typeTextView = convertView.findViewById(R.id.type);
        TextView teacherTextView = convertView.findViewById(R.id.teacher);
        TextView auditoriumTextView = convertView.findViewById(R.id.auditorium);

        // Last name is the start time, middle name the end time, city the name, state the type,
        // zip the teacher and phone the auditorium. All six views are set on every bind, so
        // recycled rows show no stale values.
        LocationRecord item = pairs.get(position);

        startTimeTextView.setText(item.getLastName());
        endTimeTextView.setText(item.getMiddleName());
        nameTextView.setText(item.getCity());
        typeTextView.setText(item.getState());
        teacherTextView.setText(item.getZip());
        auditoriumTextView.setText(item.getPhone());
        return convertView;
    }
}
