/*
 * Renders MediaRecord entries as news rows, using the context and items held by its ItemAdapter
 * base class. A news_item view is inflated only when no recycled view is offered. The day label
 * and date are cut from fixed positions in the subtitle, and the header is the author field parsed
 * as HTML.
 */
package app.adapters;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import app.core.shared.data.model.MediaRecord;
import kz.seltevan.univer.android.R;

public class NewsAdapter extends ItemAdapter<MediaRecord> {
    private LayoutInflater inflater;

    public NewsAdapter(Activity activity, List<MediaRecord> items) {
        super(activity, items);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = LayoutInflater.from(context);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.news_item, parent, false);

        TextView dayNameTextView = convertView.findViewById(R.id.news_day);
        TextView dateTextView = convertView.findViewById(R.id.news_date);
        TextView headerTextView = convertView.findViewById(R.id.news_header);

        MediaRecord item = items.get(position);
        // The subtitle must be at least 10 characters long: characters 0-1 give the day name, and
        // characters 3-4 and 8-9 are joined with a dot as the date; a shorter subtitle makes
        // substring() throw.
        dayNameTextView.setText(item.getSubtitle().substring(0, 2));
        dateTextView.setText(item.getSubtitle().substring(3, 5) + "." +
                item.getSubtitle().substring(8, 10));
        headerTextView.setText(Html.fromHtml(item.getAuthor()));

        return convertView;
    }
}
