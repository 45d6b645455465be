/*
 * Binds each attendance subject to one list row, reading its three names from the type, url and
 * path slots of a ProfileRecord. ItemAdapter supplies the row count and the limit.
 */
package app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import app.core.shared.data.model.ProfileRecord;
import kz.seltevan.univer.android.R;

/**
 * One subject_item row per attendance subject: the three names the loader keeps in type, url and
 * path.
 */
public class SubjectAdapter extends ItemAdapter<ProfileRecord> {
    /**
     * Built on the first bind and reused for every row after it.
     */
    private LayoutInflater inflater;

    public SubjectAdapter(Activity activity, List<ProfileRecord> items) {
        super(activity, items);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = LayoutInflater.from(context);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.subject_item, parent, false);

        // All three texts are set on every bind, so a recycled row keeps nothing of its previous
        // subject.
        ProfileRecord item = items.get(position);
        ((TextView) convertView.findViewById(R.id.name_1)).setText(item.getType());
        ((TextView) convertView.findViewById(R.id.name_2)).setText(item.getUrl());
        ((TextView) convertView.findViewById(R.id.name_3)).setText(item.getPath());
        return convertView;
    }
}
