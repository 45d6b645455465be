/*
 * Shows property/value pairs in two sections, each under a localized header row. Position 0 is the
 * first header and dividerPosition is the second. Every other position is a data row whose key in
 * profileRows is position - 1 before the divider and position - 2 after it. getItem(), getItemId()
 * and getView() all repeat this mapping, and getItemViewType() (0 for headers, 1 for rows) picks
 * their branch.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

import app.data.ResourceManager;
import kz.seltevan.univer.android.R;
import kz.seltevan.univer.android.app.AppContainer;

public class ProfileAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private HashMap<Integer, String[]> profileRows;
    private int dividerPosition;
    private ResourceManager localizer;

    /**
     * Moves the second header, which also shifts the rows mapped to every position after it;
     * on-screen rows reflect this only once they are rebound.
     */
    public void setDividerPosition(int dividerPosition) {
        this.dividerPosition = dividerPosition;
    }

    public ProfileAdapter(Activity activity, HashMap<Integer, String[]> profileRows, int dividerPosition) {
        this.activity = activity;
        this.profileRows = profileRows;
        this.dividerPosition = dividerPosition;
        localizer = AppContainer.getInstance(activity).getResourceManager();
    }

    @Override
    public int getCount() {
        // Two header rows sit on top of the data rows. With 5 rows and dividerPosition 4: 0 is a
        // header, 1-3 are rows 0-2, 4 is a header and 5-6 are rows 3-4, giving 7 positions.
        return profileRows.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        if (getItemViewType(position) == 1) {
            if (position < dividerPosition)
                return profileRows.get(position - 1);
            return profileRows.get(position - 2);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (getItemViewType(position) == 1) {
            if (position < dividerPosition)
                return position - 1;
            return position - 2;
        }
        // Headers carry no item, so they get a null item and id -1.
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 || position == dividerPosition)
            return 0;
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (getItemViewType(position) == 1) {
            int realRow;
            if (position < dividerPosition)
                realRow = position - 1;
            else
                realRow = position - 2;

            if (convertView == null)
                convertView = inflater.inflate(R.layout.profile_item, parent, false);
            if (convertView != inflater.inflate(R.layout.profile_item, parent, false))
                convertView = inflater.inflate(R.layout.profile_item, parent, false);

            TextView propertyTextView = convertView.findViewById(R.id.profile_property);
            TextView valueTextView = convertView.findViewById(R.id.profile_value);
            // A missing key leaves both text views as inflated; otherwise the array's first
            // element is the property label and its second the value.
            if (profileRows.get(realRow) != null) {
                propertyTextView.setText(profileRows.get(realRow)[0]);
                valueTextView.setText(profileRows.get(realRow)[1]);
            }
        } else {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.profile_header_item, parent, false);
            if (convertView != inflater.inflate(R.layout.profile_header_item, parent, false))
                convertView = inflater.inflate(R.layout.profile_header_item, parent, false);

            TextView profileHeaderTextView = convertView.findViewById(R.id.profile_header);
            // The header at position 0 reads the "training" string and the one at dividerPosition
            // reads "student".
            if (position == 0)
                profileHeaderTextView.setText(localizer.getLocalizedString("training"));
            else
                profileHeaderTextView.setText(localizer.getLocalizedString("student"));
        }
        return convertView;
    }
}
