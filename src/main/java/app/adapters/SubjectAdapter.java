package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.core.shared.data.model.ProfileRecord;
import kz.seltevan.univer.android.R;

/**
 * One subject_item row per attendance subject: the three names the loader keeps in type, url and
 * path.
 */
public class SubjectAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Activity activity;
    private List<ProfileRecord> subjects;

    public SubjectAdapter(Activity activity, List<ProfileRecord> items) {
        this.activity = activity;
        subjects = items;
    }

    @Override
    public int getCount() {
        return subjects.size();
    }

    @Override
    public Object getItem(int position) {
        return subjects.get(position);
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
            convertView = inflater.inflate(R.layout.subject_item, parent, false);

        ProfileRecord item = subjects.get(position);
        ((TextView) convertView.findViewById(R.id.name_1)).setText(item.getType());
        ((TextView) convertView.findViewById(R.id.name_2)).setText(item.getUrl());
        ((TextView) convertView.findViewById(R.id.name_3)).setText(item.getPath());
        return convertView;
    }
}
