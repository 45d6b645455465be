/*
 * Shows the UMKD files of one category, named in the fragment arguments, as an expandable list,
 * with a placeholder when the category has no files. The entries come from the model held by the
 * host UmkdDetailsActivity. showFiles takes the category's list and binds a new
 * UmkdExpandableAdapter built from the activity's model, year, semester number and univer. refresh
 * always re-renders, and the file list and category name survive recreation through the saved
 * bundle.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapters.UmkdExpandableAdapter;
import app.data.ResourceManager;
import app.core.shared.data.model.ContactDetails;

import java.util.ArrayList;

import kz.seltevan.univer.android.R;
import kz.seltevan.univer.android.activities.UmkdDetailsActivity;
import kz.seltevan.univer.android.app.AppContainer;
import kz.seltevan.univer.android.view.SlidingTabLayout;

/*
 * Фрагмент для табицы, отображающей УМКД
 */

public class UmkdFragment extends Fragment implements SlidingTabLayout.TabRefreshListener {

    private UmkdExpandableAdapter adapter;
    private ArrayList<ContactDetails> files = new ArrayList<>();
    private ExpandableListView listView;
    private LinearLayout noFilesLayout;
    private UmkdDetailsActivity activity;
    private String name;

    // Показ УМКД
    private void showFiles(String category) {
        // Entries are keyed by category name, so the tab's name picks its list; the fragment keeps
        // that list so it can be saved with the state.
        files = activity.getUmkdModel().getEntries().get(category);
        adapter = new UmkdExpandableAdapter(getActivity(), files, activity.getUmkdModel(), activity.getYear(), activity.getSemesterNumber(), activity.getUniver());
        listView.setAdapter(adapter);
        noFilesLayout.setVisibility(files.size() == 0 ? View.VISIBLE : View.GONE);
    }

    // Обновляет список файлов
    @Override
    public void refresh() {
        showFiles(name);
    }

    // Отображает список
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ResourceManager resources = AppContainer.getInstance(getActivity()).getResourceManager();

        View view = inflater.inflate(R.layout.fragment_umkd, container, false);

        activity = (UmkdDetailsActivity) getActivity();

        listView = view.findViewById(R.id.list_umkd);

        noFilesLayout = view.findViewById(R.id.no_files);
        TextView noFiles = (TextView) noFilesLayout.getChildAt(0);
        noFiles.setText(resources.getLocalizedString("files_not_uploaded"));

        // A missing file list in the bundle means an empty category was saved, so the placeholder
        // is shown until showFiles runs.
        if (savedInstanceState != null) {
            if (savedInstanceState.getParcelableArrayList("files") != null)
                files = savedInstanceState.getParcelableArrayList("files");
            else
                noFilesLayout.setVisibility(View.VISIBLE);

            name = savedInstanceState.getString("name");
        }

        adapter = new UmkdExpandableAdapter(getActivity(), files, activity.getUmkdModel(), activity.getYear(), activity.getSemesterNumber(), activity.getUniver());
        listView.setAdapter(adapter);

        int position = getArguments().getInt("position");
        // The argument value replaces any name restored from the bundle.
        name = String.valueOf(getArguments().getCharSequence("name"));

        // Only the first tab renders while the activity is loading; clearing the flag leaves the
        // other tabs to render through refresh.
        if (((UmkdDetailsActivity) getActivity()).isLoading() && position == 0) {
            showFiles(name);
            ((UmkdDetailsActivity) getActivity()).setLoading(false);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // An empty list is not saved, and onCreateView reads its absence as an empty category.
        if (files.size() > 0) outState.putParcelableArrayList("files", files);

        outState.putString("name", name);

        super.onSaveInstanceState(outState);
    }
}
