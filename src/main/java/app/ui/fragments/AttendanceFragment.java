/*
 * Shows the attendance marks of one term for one education type as a grid, with a sum line, or a
 * placeholder when there are no marks. The term key comes from the host AttendanceDetailsActivity
 * and the education type from the fragment arguments. showMarks reads the matching map from the
 * activity's ProfileRecord, builds a new MarksAdapter and sets the visibility of the grid, the sum
 * and the placeholder. The marks, the sum text and the shown term survive recreation through the
 * saved-instance bundle.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapters.MarksAdapter;
import app.data.ResourceManager;
import app.core.shared.data.model.ProfileRecord;

import java.util.LinkedHashMap;

import kz.seltevan.univer.android.R;
import kz.seltevan.univer.android.activities.AttendanceDetailsActivity;
import kz.seltevan.univer.android.app.AppContainer;
import kz.seltevan.univer.android.view.SlidingTabLayout;

/*
 * Фрагмент табицы посещаемсти
 */

public class AttendanceFragment extends Fragment implements SlidingTabLayout.TabRefreshListener {

    private MarksAdapter adapter;
    private LinkedHashMap marks = new LinkedHashMap();
    private GridView gridView;
    private LinearLayout noMarksLayout;
    private TextView sumView;
    private AttendanceDetailsActivity activity;
    private String total;
    private int position;
    /**
     * Starts empty so that the first comparison with the activity's selected key differs; after
     * showMarks it holds the key last shown.
     */
    private String term = "";
    private String eduType;
    private ResourceManager strings;

    // Показ табицы посещаемости по РК
    private void showMarks(String currentTerm) {
        ProfileRecord profile = activity.getRecord();
        LinkedHashMap attendanceGroups = profile.getGroups();
        // The group key is the part of the education type before the character that precedes its
        // first "-", joined to the term with "_". For eduType "lec - x", "-" is at index 4, so the
        // key is "lec" + "_" + "rk1" = "lec_rk1".
        marks = (LinkedHashMap) attendanceGroups.get(eduType.substring(0, eduType.indexOf("-") - 1) + "_" + currentTerm);

        // Get final score for marks
        total = "";
        for (String tag : profile.getTags()) {
            // The term is matched as a case-insensitive regex prefix. The last matching tag wins,
            // and if none matches, no sum is shown. Tag "rk1_85" shows a sum of "85".
            if (tag.matches("(?i)(" + currentTerm + ").*")) {
                total = strings.getLocalizedString("sum") + ": " + tag.substring(tag.lastIndexOf("_") + 1);
            }
        }
        sumView.setText(total);


        adapter = new MarksAdapter(getActivity(), marks);
        gridView.setAdapter(adapter);

        // An empty map shows only the placeholder; the grid and the sum keep the visibility they
        // had, which clearMarks sets to GONE.
        if (marks.size() == 0) noMarksLayout.setVisibility(View.VISIBLE);
        else {
            gridView.setVisibility(View.VISIBLE);
            sumView.setVisibility(View.VISIBLE);
            noMarksLayout.setVisibility(View.GONE);
        }
        term = currentTerm;
    }

    //Обновление табицы посещаемости
    @Override
    public void refresh() {
        // Re-renders when another term is selected, or when neither the grid nor the placeholder
        // is visible, as after clearMarks.
        if (!term.equals(activity.getSelectedKey()) || (gridView.getVisibility() != View.VISIBLE && noMarksLayout.getVisibility() != View.VISIBLE))
            showMarks(activity.getSelectedKey());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        strings = AppContainer.getInstance(getActivity()).getResourceManager();

        View view = inflater.inflate(R.layout.fragment_attendance, container, false);

        activity = (AttendanceDetailsActivity) getActivity();

        gridView = view.findViewById(R.id.grid_attendance);
        noMarksLayout = view.findViewById(R.id.no_marks);
        TextView noMarks = (TextView) noMarksLayout.getChildAt(0);
        noMarks.setText(strings.getLocalizedString("no_data_in_journal"));

        sumView = view.findViewById(R.id.sum);

        // The bundle brings back the marks, the sum text and the term; a missing map means an
        // empty term was saved, so the placeholder is shown.
        if (savedInstanceState != null) {
            term = savedInstanceState.getString("rk");
            if (savedInstanceState.getSerializable("marks") != null)
                marks = (LinkedHashMap) savedInstanceState.getSerializable("marks");
            else
                noMarksLayout.setVisibility(View.VISIBLE);

            total = savedInstanceState.getString("total");

            sumView.setText(total);
        }

        adapter = new MarksAdapter(getActivity(), marks);

        // Saved marks for a term other than the selected one are dropped and every view is hidden,
        // so the next refresh reloads them.
        if (!term.equals(activity.getSelectedKey())) {
            clearMarks();
        }

        gridView.setAdapter(adapter);


        if (getArguments() != null) {
            position = getArguments().getInt("position");
            eduType = String.valueOf(getArguments().getCharSequence("eduType"));
        } else {
            position = 0;
            eduType = null;
        }

        // Only the first tab renders while the activity is loading; clearing the flag leaves the
        // other tabs to render through refresh.
        if (activity.isLoading() && (position == 0)) {
            // refresh attendance
            showMarks(activity.getSelectedKey());
            activity.setLoading(false);
        }

        return view;
    }

    // Очищает табицу
    public void clearMarks() {
        adapter = new MarksAdapter(getActivity(), new LinkedHashMap());
        gridView.setAdapter(adapter);
        gridView.setVisibility(View.GONE);
        sumView.setVisibility(View.GONE);
        noMarksLayout.setVisibility(View.GONE);
    }

    // Выбирает РК
    public void selectTerm(String name) {
        showMarks(name);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // An empty map is not saved, so onCreateView reads its absence as an empty term and shows
        // the placeholder.
        if (marks.size() > 0) outState.putSerializable("marks", marks);

        outState.putString("total", total);
        outState.putString("rk", term);

        super.onSaveInstanceState(outState);
    }
}
