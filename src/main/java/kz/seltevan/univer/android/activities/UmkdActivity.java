/*
 * Shows the list of subjects returned by the "student/umkd2/" endpoint for one semester, and opens
 * UmkdDetailsActivity for the subject that is tapped. onCreate either restores the saved list or
 * starts FetchSubjectsTask with no arguments. Later fetches come from a semester chosen by touch
 * on the inherited spinner, or from onNewIntent. The task parses rows off the UI thread into its
 * own list. onPostExecute then swaps them into the single `subjects` list that the adapter
 * displays. onSaveInstanceState keeps that list and the empty-view state so that recreation needs
 * no network call.
 */
package kz.seltevan.univer.android.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import kz.seltevan.univer.android.R;
import app.adapters.TitleSpinnerAdapter;
import app.adapters.UmkdListAdapter;
import app.data.ErrorMessenger;
import app.core.shared.data.model.ParcelableGroup;
import app.net.api.BaseApi;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UmkdActivity extends NavDrawerActivity {

    /**
     * The same list instance is handed to UmkdListAdapter, so every clear/addAll must be followed
     * by notifyDataSetChanged; on restore the field is replaced by the bundle's list and a new
     * adapter is built around it.
     */
    private ArrayList<ParcelableGroup> subjects;
    private UmkdListAdapter subjectsAdapter;
    private BaseApi apiClient;
    private LinearLayout progressLayout;
    private LinearLayout noSubjectsView;
    /**
     * year and semesterNumber are set only in onItemSelected; until a selection happens they stay
     * null and are passed as null extras on item tap.
     */
    private String year, semesterNumber, selectedSemesterLabel;
    /**
     * Becomes true only after a touch on the spinner, so selections the spinner reports while it
     * is being populated do not trigger a refetch.
     */
    private boolean userSelectedSemester;

    @Override
    protected void onSemestersLoaded(){
        // Returning false leaves the touch unconsumed, so the spinner still opens normally.
        semesterSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                userSelectedSemester = true;
                return false;
            }
        });
        semesterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                selectedSemesterLabel = semesterSpinner.getSelectedItem().toString();
                // Year is the text after the last space: label "A B" gives "B"; a label without a
                // space gives the whole label, because lastIndexOf returns -1 and -1 + 1 = 0.
                year = selectedSemesterLabel.substring(selectedSemesterLabel.lastIndexOf(' ') + 1);
                // Semester number comes from the "semNumbers" map in objectCache, keyed by spinner
                // position. A position absent from the map gives null, and
                // toString() then throws.
                semesterNumber = ((HashMap) objectCache.load("semNumbers")).get(position).toString();
                if (userSelectedSemester) {
                    // Emptied while the task loads; its result then replaces the list.
                    subjects.clear();
                    subjectsAdapter.notifyDataSetChanged();
                    progressLayout.setVisibility(View.VISIBLE);
                    new FetchSubjectsTask().execute(year, semesterNumber);

                    // Records the chosen position in the spinner's adapter, done only for user
                    // selections.
                    TitleSpinnerAdapter adapter = (TitleSpinnerAdapter) semesterSpinner.getAdapter();
                    adapter.setSelectedIndex(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(localizer.getLocalizedString("umkd"));
        setContentView(R.layout.activity_umkd);

        setupDrawerWithState(this,savedInstanceState);

        subjects = new ArrayList<>();
        progressLayout = findViewById(R.id.progress_layout);
        noSubjectsView = findViewById(R.id.no_subjects);
        ListView subjectsList = findViewById(R.id.list_umkd);
        apiClient = new BaseApi(this);

        // The restore path needs a saved list; onSaveInstanceState writes one only when rows or
        // the empty view were showing, so a state saved mid-load falls through to a new fetch.
        if (savedInstanceState != null && savedInstanceState.getParcelableArrayList("subjectsList") != null) {
            if (savedInstanceState.getBoolean("isEmpty"))
                noSubjectsView.setVisibility(View.VISIBLE);
            subjects = savedInstanceState.getParcelableArrayList("subjectsList");
            subjectsAdapter = new UmkdListAdapter(this, subjects);
            subjectsList.setAdapter(subjectsAdapter);
        }
        else {
            progressLayout.setVisibility(View.VISIBLE);
            subjectsAdapter = new UmkdListAdapter(this, subjects);
            subjectsList.setAdapter(subjectsAdapter);

            // No arguments makes doInBackground send the "test" parameter instead of year and
            // semester.
            new FetchSubjectsTask().execute();
        }

        subjectsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent intent = new Intent(UmkdActivity.this, UmkdDetailsActivity.class);
                intent.putExtra("year", year);
                intent.putExtra("semesterNumber", semesterNumber);
                // The subject's header, filled from the "univer" JSON field, becomes the base of
                // the download URL in UmkdDetailsActivity.
                intent.putExtra("univer", subjects.get(position).getHeader());
                intent.putExtra("UmkdModel", subjects.get(position));

                startActivity(intent);
            }
        });

    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("isMyIntent", false)) {
            // Cleared so the spinner rebuilt by setupSpinner does not count as a user choice until
            // touched again.
            userSelectedSemester = false;


            setupSpinner(this,true);
            progressLayout.setVisibility(View.VISIBLE);

            subjects.clear();
            subjectsAdapter.notifyDataSetChanged();

            new FetchSubjectsTask().execute();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is saved while the list is empty and no empty view is shown, which makes
        // onCreate fetch again.
        if (subjects.size() > 0 || noSubjectsView.getVisibility() == View.VISIBLE) {
            if (noSubjectsView.getVisibility() == View.VISIBLE)
                outState.putBoolean("isEmpty", true);
            outState.putParcelableArrayList("subjectsList", subjects);
        }
        super.onSaveInstanceState(outState);
    }

    private class FetchSubjectsTask extends AsyncTask<String, Void, Void> {
        String response;
        /** Filled off the UI thread; onPostExecute puts it in the list the adapter shows. */
        ArrayList<ParcelableGroup> loaded = new ArrayList<>();

        @Override
        protected Void doInBackground(String... params) {
            HashMap<String, String> postParams = new HashMap<>();

            // With arguments both params[0] and params[1] are read, so callers pass two values or
            // none.
            if (params.length > 0) {
                postParams.put("year", params[0]);
                postParams.put("semester", params[1]);
            }
            else {
                postParams.put("test", "test");
            }

            response = apiClient.requestWithRetry("student/umkd2/", 2, postParams, UmkdActivity.this);
            if (response != null) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // parse only when the response code is missing or "0"
                    if (responseObject.opt("code") == null || responseObject.get("code").toString().equals("0")) {
                        JSONArray subjectsArray = (JSONArray) responseObject.get("data");
                        for (int i = 0; i < subjectsArray.length(); i++) {
                            ParcelableGroup subject = new ParcelableGroup();
                            // JSON fields map as id→title, sname→subtitle, type→footer,
                            // univer→header; any missing key throws JSONException and discards the
                            // whole batch.
                            subject.setTitle(subjectsArray.getJSONObject(i).getString("id"));
                            subject.setSubtitle(subjectsArray.getJSONObject(i).getString("sname"));
                            subject.setFooter(subjectsArray.getJSONObject(i).getString("type"));
                            subject.setHeader(subjectsArray.getJSONObject(i).getString("univer"));
                            loaded.add(subject);
                        }
                    }
                }
                catch (JSONException jex) {
                    // Nulling the response makes onPostExecute show the connection toast instead
                    // of an empty list.
                    response = null;
                }
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A null response is reported as a request error, and the list and empty view are
            // left as they were.
            if (response != null) {
                // A non-zero response code leaves `loaded` empty while response is non-null, so
                // this path clears the list and shows the empty view.
                subjects.clear();
                subjects.addAll(loaded);
                if (subjects.size() > 0)
                    noSubjectsView.setVisibility(View.GONE);
                else
                    noSubjectsView.setVisibility(View.VISIBLE);
                subjectsAdapter.notifyDataSetChanged();
            }
            else
                new ErrorMessenger(UmkdActivity.this).showToast("NoConnectionError");

            // Hidden in both branches so the spinner never stays up after a finished task.
            progressLayout.setVisibility(View.GONE);
        }
    }
}
