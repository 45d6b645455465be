/*
 * Shows the student's attendance journal for one year and semester. It loads the journal from the
 * API in a background task or, when offline, from a file cache kept per year, semester and
 * language. onCreate, onNewIntent and the semester spinner each pick the period, then either show
 * the cached list or start a SubjectsLoader. The loader parses the response, merges it into the
 * cache and, on the UI thread, replaces the shared subjects list behind the adapter. year and
 * semesterNumber are shared between the UI and the loader; saved instance state carries the list
 * across recreation.
 */
package kz.seltevan.univer.android.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.SubjectAdapter;
import app.adapters.TitleSpinnerAdapter;
import app.data.ErrorMessenger;
import app.core.shared.data.model.ProfileRecord;
import app.net.api.BaseApi;
import app.net.api.NetworkUtils;

import kz.seltevan.univer.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceActivity extends NavDrawerActivity {

    /**
     * An empty string means unknown: the loader then asks the API without a period and later fills
     * both from currentYear and currentSemester.
     */
    private String year = "";
    private String semesterNumber = "";
    private SubjectAdapter subjectAdapter;
    private BaseApi apiClient;
    private ArrayList<ProfileRecord> subjects;
    private LinearLayout progressLayout;
    private LinearLayout noDataLayout;
    /**
     * Set only by a real touch on the spinner, so selections made while the spinner is being set
     * up change the period without reloading.
     */
    private boolean userTouched;
    private String selectedYearLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(localizer.getLocalizedString("journal"));
        setContentView(R.layout.activity_attendance);
        setupDrawerWithState(this, savedInstanceState);

        subjects = new ArrayList<>();
        progressLayout = findViewById(R.id.progress_layout);
        noDataLayout = findViewById(R.id.no_marks);
        TextView noMarksTextView = (TextView) noDataLayout.getChildAt(0);
        noMarksTextView.setText(localizer.getLocalizedString("no_data_in_journal"));
        ListView listView = findViewById(R.id.list_attendance);

        apiClient = new BaseApi(this);

        // A saved list means data was already shown before recreation, so it is restored without a
        // request; the isEmpty flag brings back the no-data view for an empty semester.
        if (savedInstanceState != null &&
                savedInstanceState.getParcelableArrayList("subjectsList") != null) {
            if (savedInstanceState.getBoolean("isEmpty"))
                noDataLayout.setVisibility(View.VISIBLE);
            subjects = savedInstanceState.getParcelableArrayList("subjectsList");
            subjectAdapter = new SubjectAdapter(this, subjects);
            listView.setAdapter(subjectAdapter);
        } else {
            progressLayout.setVisibility(View.VISIBLE);
            subjectAdapter = new SubjectAdapter(this, subjects);
            listView.setAdapter(subjectAdapter);

            // Without a saved list, the period comes from saved state first, else from storage,
            // else stays empty.
            if (savedInstanceState != null) {
                year = savedInstanceState.getString("year");
                semesterNumber = savedInstanceState.getString("semesterNumber");
            } else if (storage.getYear() != null && storage.getSemester() != null) {
                year = storage.getYear();
                semesterNumber = storage.getSemester();
            }
            // Offline, a non-empty cache file is shown; otherwise, and always when online, a
            // SubjectsLoader is started.
            if (!NetworkUtils.isNetworkAvailable(this)) {
                String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_lang", "ru-RU");
                ArrayList<ProfileRecord> cache = loadSubjects(year, semesterNumber, lang);
                if (cache.size() != 0) {
                    showCachedSubjects(year, semesterNumber, lang);
                } else {
                    noDataLayout.setVisibility(View.GONE);
                    new SubjectsLoader(this).execute(new String[]{year, semesterNumber});
                }
            } else {
                noDataLayout.setVisibility(View.GONE);
                new SubjectsLoader(this).execute(new String[]{year, semesterNumber});
            }
        }

        // The details screen gets the whole list, the tapped position and the period.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
                Intent intent = new Intent(AttendanceActivity.this, AttendanceDetailsActivity.class);
                intent.putExtra("year", year);
                intent.putExtra("semesterNumber", semesterNumber);
                intent.putExtra("position", pos);
                intent.putParcelableArrayListExtra("subjectsList", subjects);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents flagged isMyIntent reset the screen. userTouched is cleared before
        // setupSpinner so the rebuilt spinner does not start a second load; the list is then
        // emptied and the period reset from storage before the same cache-or-network choice as in
        // onCreate.
        if (intent.getBooleanExtra("isMyIntent", false)) {
            userTouched = false;
            setupSpinner(this, true);
            progressLayout.setVisibility(View.VISIBLE);
            subjects.clear();
            subjectAdapter.notifyDataSetChanged();
            if (storage.getYear() != null && storage.getSemester() != null) {
                year = storage.getYear();
                semesterNumber = storage.getSemester();
            }
            if (!NetworkUtils.isNetworkAvailable(this)) {
                String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_lang", "ru-RU");
                ArrayList<ProfileRecord> cache = loadSubjects(year, semesterNumber, lang);
                if (cache.size() != 0) {
                    showCachedSubjects(year, semesterNumber, lang);
                } else {
                    noDataLayout.setVisibility(View.GONE);
                    new SubjectsLoader(AttendanceActivity.this).execute(new String[]{year, semesterNumber});
                }
            } else {
                noDataLayout.setVisibility(View.GONE);
                new SubjectsLoader(AttendanceActivity.this).execute(new String[]{year, semesterNumber});
            }
        }
    }

    @Override
    protected void onSemestersLoaded() {
        // Returning true consumes the touch, so performClick on ACTION_UP is what opens the
        // spinner; the flag marks the next selection as the user's.
        semesterSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                userTouched = true;
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        semesterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The year is the last space-separated word of the label: for "a b 7",
                // lastIndexOf(' ') is 3, so year becomes "7".
                selectedYearLabel = semesterSpinner.getSelectedItem().toString();
                year = selectedYearLabel.substring(selectedYearLabel.lastIndexOf(' ') + 1);
                if (position == 0)
                    storage.setYear(year);
                // The semester number is looked up by spinner position in the semNumbers map from
                // objectCache; only position 0 is written to storage as the default period.
                semesterNumber = ((HashMap<Integer, Integer>)(objectCache.load("semNumbers"))).get(position).toString();
                if (position == 0)
                    storage.setSemester(semesterNumber);
                // Only user-made selections clear the list and reload; the adapter is then told
                // which index is selected.
                if(userTouched) {
                    subjects.clear();
                    subjectAdapter.notifyDataSetChanged();
                    progressLayout.setVisibility(View.VISIBLE);
                    if (!NetworkUtils.isNetworkAvailable(AttendanceActivity.this)) {
                        String lang = PreferenceManager.getDefaultSharedPreferences(AttendanceActivity.this).getString("pref_lang", "ru-RU");
                        ArrayList<ProfileRecord> cache = loadSubjects(year, semesterNumber, lang);
                        if (cache.size() != 0) {
                            showCachedSubjects(year, semesterNumber, PreferenceManager.getDefaultSharedPreferences(AttendanceActivity.this).getString("pref_lang", "ru-RU"));
                        } else {
                            noDataLayout.setVisibility(View.GONE);
                            new SubjectsLoader(AttendanceActivity.this).execute(new String[]{year, semesterNumber});
                        }
                    } else {
                        noDataLayout.setVisibility(View.GONE);
                        new SubjectsLoader(AttendanceActivity.this).execute(new String[]{year, semesterNumber});
                    }
                    ((TitleSpinnerAdapter) semesterSpinner.getAdapter()).setSelectedIndex(position);
                }
            }

            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
    }

    /**
     * Writes the list to the file named year_semester_lang, e.g. "7_1_ru-RU" for year "7",
     * semester "1" and lang "ru-RU". It changes subjectsToSave in place: when a new subject
     * matches an old one by summary and the old one has extras, the old object takes its slot, so
     * the caller's list ends up holding the merged records.
     */
    private void saveSubjects(String year, String semesterNumber, ArrayList<ProfileRecord> subjectsToSave, String lang) {
        String filename = year + "_" + semesterNumber + "_" + lang;
        String storagePath = getFilesDir().getPath() + "/" + filename;
        File file = new File(storagePath);

        // The shallow copy keeps the new objects reachable after their slots in subjectsToSave are
        // overwritten.
        ArrayList<ProfileRecord> copiedSubjects = new ArrayList<>(subjectsToSave);
        ArrayList<ProfileRecord> oldSubjectsList = loadSubjects(year, semesterNumber, lang);
        // Keep cached details of known subjects, refreshing their basic fields from the new data
        if (oldSubjectsList.size() > 0) {
            // An old list whose first record has no type is the empty-semester marker and has
            // nothing to merge.
            if (oldSubjectsList.get(0).getType() != null) {
                for (int i = 0; i < subjectsToSave.size(); i++) {
                    ProfileRecord subject = findSubject(oldSubjectsList, subjectsToSave.get(i).getSummary());
                    if (subject != null && subject.getExtras().size() > 0) {
                        subjectsToSave.set(i, subject);
                        subjectsToSave.get(i).setType(copiedSubjects.get(i).getType());
                        subjectsToSave.get(i).setUrl(copiedSubjects.get(i).getUrl());
                        subjectsToSave.get(i).setPath(copiedSubjects.get(i).getPath());
                        subjectsToSave.get(i).setSummary(copiedSubjects.get(i).getSummary());
                        subjectsToSave.get(i).setCode(copiedSubjects.get(i).getCode());
                        subjectsToSave.get(i).setTags(copiedSubjects.get(i).getTags());
                        subjectsToSave.get(i).setLabels(copiedSubjects.get(i).getLabels());
                    }
                }
            }
        }

        try {
            // Truncates any existing file before openFileOutput writes the serialized list; an
            // IOException is swallowed, so the caller cannot tell whether the cache was written.
            new FileOutputStream(file, false).close();

            FileOutputStream fos = openFileOutput(filename, MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(subjectsToSave);
            os.close();
            fos.close();
        } catch (IOException e) {

        }
    }

    /**
     * Linear search that returns the first record whose summary equals name, or null when none
     * does.
     */
    private ProfileRecord findSubject(List<ProfileRecord> subjectsList, String name) {
        for (ProfileRecord subject : subjectsList) {
            if (subject.getSummary().equals(name)) {
                return subject;
            }
        }
        return null;
    }

    /**
     * Appends to subjects, so every caller starts from a new or cleared list. Callers show the
     * cache only when it is non-empty, so get(0) exists; an empty-semester marker leaves the list
     * empty and shows the no-data view.
     */
    private void showCachedSubjects(String year, String semester, String lang) {
        noDataLayout.setVisibility(View.GONE);
        subjects.addAll(loadSubjects(year, semester, lang));
        // A cached record without a type marks an empty semester
        if (subjects.get(0).getType() == null)
            subjects.clear();
        subjectAdapter.notifyDataSetChanged();
        if (subjects.size() > 0) {
            noDataLayout.setVisibility(View.GONE);
        } else {
            noDataLayout.setVisibility(View.VISIBLE);
        }
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Returns an empty list when the file is missing or cannot be read or deserialized, so callers
     * treat a failure the same as having no cache.
     */
    private ArrayList<ProfileRecord> loadSubjects(String year, String semesterNumber, String lang) {
        String filename = year + "_" + semesterNumber + "_" + lang;
        ArrayList<ProfileRecord> subjectsList = new ArrayList<>();

        try {
            String storagePath = getFilesDir().getPath() + "/" + filename;
            File file = new File(storagePath);
            if (!file.exists()) {
                return subjectsList;
            }

            try (FileInputStream fis = this.openFileInput(filename);
                 ObjectInputStream is = new ObjectInputStream(fis)) {
                subjectsList = (ArrayList<ProfileRecord>) is.readObject();
            }
        } catch (IOException|ClassNotFoundException e) {

        }
        return subjectsList;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The list is saved only when something was shown, either subjects or the no-data view;
        // during a load neither holds, so recreation fetches again using the saved period.
        if (subjects.size() > 0 || noDataLayout.getVisibility() == View.VISIBLE) {
            if (noDataLayout.getVisibility() == View.VISIBLE) {
                savedInstanceState.putBoolean("isEmpty", true);
            }
            savedInstanceState.putParcelableArrayList("subjectsList", subjects);
        }
        savedInstanceState.putString("year", year);
        savedInstanceState.putString("semesterNumber", semesterNumber);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Holds the activity weakly, and both callbacks skip a collected or finishing activity instead
     * of updating it.
     */
    private static class SubjectsLoader extends AsyncTask<String, Void, Void> {
        private WeakReference<AttendanceActivity> activityReference;
        /**
         * Null after the task means the request failed or its JSON could not be parsed.
         */
        String responseStr;
        /** Filled off the UI thread; onPostExecute puts it in the list the adapter shows. */
        ArrayList<ProfileRecord> loaded = new ArrayList<>();

        SubjectsLoader(AttendanceActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(String... period) {
            final AttendanceActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) { return null; }

            HashMap<String, String> params = new HashMap<>();
            // The period is sent only when both parts are set; otherwise a test parameter is sent
            // instead.
            if (!period[0].equals("") && !period[1].equals("")) {
                params.put("year", period[0]);
                params.put("semester", period[1]);
            } else {
                params.put("test", "test");
            }
            responseStr = activity.apiClient.requestWithRetry("student/attendanceNew/", 2, params, activity);
            if (responseStr != null)
            try {
                JSONObject attendance = new JSONObject(responseStr);
                // A missing code or code 0 counts as success. Any other code leaves loaded empty
                // but responseStr set, so the screen shows no data and nothing is cached.
                if (attendance.opt("code") == null || attendance.get("code").toString().equals("0")) {
                    JSONArray subjectsArray = (JSONArray) attendance.get("data");
                    for (int i = 0; i < subjectsArray.length(); i++) {
                        // Each element is an array: object 0 holds the subject's names and
                        // groupInfo, and each later object is one control with name, control and
                        // sum. For an array of 3 objects, j runs over 0 and 1, giving two labels
                        // and tags such as "1_25" for control "1" and sum "25".
                        JSONArray subject = subjectsArray.getJSONArray(i);
                        ProfileRecord subjectObj = new ProfileRecord();
                        subjectObj.setType(subject.getJSONObject(0).getString("name_1"));
                        subjectObj.setUrl(subject.getJSONObject(0).getString("name_2"));
                        subjectObj.setPath(subject.getJSONObject(0).getString("name_3"));
                        subjectObj.setSummary(subject.getJSONObject(0).getString("groupInfo"));
                        // The language is stored as the code, matching the lang part of the cache
                        // file name.
                        subjectObj.setCode(PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_lang", "ru-RU"));
                        List<String> attLabels = new ArrayList<>();
                        List<String> attTags = new ArrayList<>();
                        for (int j = 0; j < subject.length() - 1; j++) {
                            attLabels.add(subject.getJSONObject(j + 1).getString("name"));
                            attTags.add(subject.getJSONObject(j + 1).getString("control") + "_" + subject.getJSONObject(j + 1).getString("sum"));
                        }
                        subjectObj.setTags(attTags);
                        subjectObj.setLabels(attLabels);
                        loaded.add(subjectObj);
                    }

                    // Wait until the current year and semester are known
                    if (activity.year.equals("") || activity.semesterNumber.equals(""))
                        while(true) {
                            // Checked once a second on the background thread; the values found are
                            // copied into year and semesterNumber so the cache file is named by
                            // the real period rather than by empty strings.
                            if (activity.currentYear != null && activity.currentSemester != null) {
                                activity.year = activity.currentYear;
                                activity.semesterNumber = activity.currentSemester;
                                break;
                            }
                            try { Thread.sleep(1000);
                            } catch(InterruptedException e2) { }
                        }

                    // An empty result is cached as a single record with only a code.
                    // showCachedSubjects and saveSubjects read that as an empty semester.
                    if (loaded.size() != 0) {
                        activity.saveSubjects(activity.year, activity.semesterNumber, loaded, PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_lang", "ru-RU"));
                    } else {
                        ArrayList<ProfileRecord> newSubjectsList = new ArrayList<>();
                        ProfileRecord emptyRecord = new ProfileRecord();
                        emptyRecord.setCode(PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_lang", "ru-RU"));
                        newSubjectsList.add(emptyRecord);
                        activity.saveSubjects(activity.year, activity.semesterNumber, newSubjectsList, PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_lang", "ru-RU"));
                    }

                }
            } catch (JSONException e) { responseStr = null; }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            final AttendanceActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) { return; }


            // A null response means the request failed or its answer could not be read: the list
            // and no-data view are left as they are and a toast is shown.
            if (responseStr != null) {
                // loaded may hold merged records from saveSubjects, so cached details of known
                // subjects stay in the list that is shown.
                activity.subjects.clear();
                activity.subjects.addAll(loaded);
                if (activity.subjects.size() > 0) {
                    activity.noDataLayout.setVisibility(View.GONE);
                } else {
                    activity.noDataLayout.setVisibility(View.VISIBLE);
                }
                activity.subjectAdapter.notifyDataSetChanged();
            } else {
                ErrorMessenger messenger = new ErrorMessenger(activity);
                messenger.showToast("NoConnectionError");
            }
            activity.progressLayout.setVisibility(View.GONE);
        }
    }
}
