/*
 * Feeds a navigation drawer list whose first row is a header with the student photo and name,
 * followed by one row per Item. Adapter positions are therefore offset by one: position 0 is the
 * header and position n maps to items.get(n - 1), which getItem(), getItemId() and getView() all
 * apply. The header is reported as disabled, so the list does not treat it as a clickable entry.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.data.ResourceManager;
import app.core.shared.data.model.Item;
import kz.seltevan.univer.android.R;
import kz.seltevan.univer.android.app.AppContainer;

public class NavDrawerAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Item> items;
    private List<String> nameParts;
    private ResourceManager localizer;
    private Bitmap photo;

    public NavDrawerAdapter(Context context, List<Item> items, Bitmap photo, List<String> nameParts) {
        this.context = context;
        this.items = items;
        this.photo = photo;
        this.nameParts = nameParts;
        localizer = AppContainer.getInstance(context).getResourceManager();
    }

    @Override
    public int getCount() {
        // One extra row for the header, so an empty item list still yields a count of 1.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        if (position == 0)
            return null;
        return items.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The header gets id -1, and menu rows get their index in items; for example, position 3
        // has id 2.
        if (position == 0)
            return -1;
        return position - 1;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list consult isEnabled() per row, which is what lets the
        // header be excluded.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPositionHeader(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (!isPositionHeader(position)) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.nav_drawer_list_item, parent, false);
            if (convertView != inflater.inflate(R.layout.nav_drawer_list_item, parent, false))
                convertView = inflater.inflate(R.layout.nav_drawer_list_item, parent, false);

            ImageView navIconImageView = convertView.findViewById(R.id.icon);
            navIconImageView.setContentDescription(localizer.getLocalizedString("nav_icon"));

            // The item's count field is used as a drawable resource id for the icon, which is then
            // tinted with #f5f5f5.
            navIconImageView.setImageResource(items.get(position - 1).getCount());
            navIconImageView.setColorFilter(Color.parseColor("#f5f5f5"));

            TextView labelTextView = convertView.findViewById(R.id.title);
            labelTextView.setText(items.get(position - 1).getValue());

            TextView counterTextView = convertView.findViewById(R.id.counter);
            // The counter is made visible only for enabled items and shows the item's default
            // value; for other items its visibility is left untouched.
            if (items.get(position - 1).isEnabled()) {
                counterTextView.setText(items.get(position - 1).getDefaultValue());
                counterTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.student_info_item, parent, false);
            if (convertView != inflater.inflate(R.layout.student_info_item, parent, false))
                convertView = inflater.inflate(R.layout.student_info_item, parent, false);

            ImageView studentPhotoImageView = convertView.findViewById(R.id.student_photo);
            studentPhotoImageView.setContentDescription(localizer.getLocalizedString("student_photo"));

            TextView lastNameTextView = convertView.findViewById(R.id.last_name);
            TextView firstNameTextView = convertView.findViewById(R.id.first_name);
            TextView middleNameTextView = convertView.findViewById(R.id.middle_name);

            // The photo bitmap is set as given. The name fields are filled only when nameParts has
            // exactly three entries, taken in the order last, first, middle; otherwise they keep
            // the layout's text.
            studentPhotoImageView.setImageBitmap(photo);

            if (nameParts.size() == 3) {
                lastNameTextView.setText(nameParts.get(0));
                firstNameTextView.setText(nameParts.get(1));
                middleNameTextView.setText(nameParts.get(2));
            }
        }
        return convertView;
    }
}
