/*
 * Backs a spinner used as a screen title. The closed spinner shows a label chosen by the hosting
 * activity's class name, while the drop-down lists every string in items. The drop-down marks the
 * row at selectedIndex with the dark_blue background and the rest with black. selectedIndex starts
 * at 0 and changes only through setSelectedIndex(), which does not check it against the list size.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import app.data.ResourceManager;
import kz.seltevan.univer.android.R;
import kz.seltevan.univer.android.app.AppContainer;

public class TitleSpinnerAdapter extends BaseAdapter {
    private List<String> items;
    private Context context;
    private int selectedIndex = 0;
    /**
     * Holds whichever label view was bound last by either getView() or getDropDownView().
     */
    private TextView label;
    private ResourceManager localizer;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Affects only the drop-down highlight; rows already on screen keep their colour until they
     * are rebound.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public TitleSpinnerAdapter(Context context, List<String> items) {
        super();
        this.items = items;
        this.context = context;
        localizer = AppContainer.getInstance(context).getResourceManager();
    }

    @Override
    public int getCount() {
        return items.size();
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
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.simple_spinner_dropdown_item, parent, false);
        }
        label = convertView.findViewById(android.R.id.text1);
        label.setText(items.get(position));
        // Both colours are set explicitly because drop-down rows are recycled, and a row that once
        // held the highlight would otherwise keep it.
        if (position == selectedIndex)
            label.setBackgroundColor(ContextCompat.getColor(context, R.color.dark_blue));
        else
            label.setBackgroundColor(ContextCompat.getColor(context, R.color.black));

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.simple_spinner_item, parent, false);
        }
        label = convertView.findViewById(android.R.id.text1);
        // Only AttendanceDetailsActivity shows the item at position; the other listed activities
        // get a fixed localized title. Any other context class leaves the label with whatever text
        // the layout or a recycled view already has.
        switch (context.getClass().getSimpleName()) {
            case "ScheduleActivity":
                label.setText(localizer.getLocalizedString("schedule"));
                break;
            case "AttendanceActivity":
                label.setText(localizer.getLocalizedString("journal"));
                break;
            case "AttendanceDetailsActivity":
                label.setText(items.get(position));
                break;
            case "AttestationActivity":
                label.setText(localizer.getLocalizedString("attestation"));
                break;
            case "UmkdActivity":
                label.setText(localizer.getLocalizedString("umkd"));
                break;
        }
        return convertView;
    }
}
