/*
 * Binds a list of PersonRecord entries to exam_schedule_item rows for a ListView, one row per
 * record in list order. The inflater is fetched lazily from the activity on the first getView()
 * call and then reused. Recycled row views are refilled rather than reinflated, and row ids are
 * simply positions.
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

import app.core.shared.data.model.PersonRecord;
import kz.seltevan.univer.android.R;

public class ExamScheduleAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Activity activity;
    private List<PersonRecord> exams;

    public ExamScheduleAdapter(Activity activity, List<PersonRecord> items) {
        this.activity = activity;
        exams = items;
    }

    @Override
    public int getCount() {
        return exams.size();
    }

    @Override
    public Object getItem(int position) {
        return exams.get(position);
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
            convertView = inflater.inflate(R.layout.exam_schedule_item, parent, false);

        TextView startDateTextView = convertView.findViewById(R.id.start_date);
        TextView startTimeTextView = convertView.findViewById(R.id.start_time);
        TextView nameTextView = convertView.findViewById(R.id.name);
        TextView typeTextView = convertView.findViewById(R.id.type);
        TextView teacherTextView = convertView.findViewById(R.id.teacher);
        TextView auditoriumTextView = convertView.findViewById(R.id.auditorium);

        // Each record field fills a fixed view: kind as start date, code as start time, city as
        // name, region as type, zip as teacher and phone as auditorium. All six are set on every
        // bind, so no stale text carries over in a recycled row.
        PersonRecord item = exams.get(position);

        startDateTextView.setText(item.getKind());
        startTimeTextView.setText(item.getCode());
        nameTextView.setText(item.getCity());
        typeTextView.setText(item.getRegion());
        teacherTextView.setText(item.getZip());
        auditoriumTextView.setText(item.getPhone());
        return convertView;
    }
}
