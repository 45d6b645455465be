/*
 * Shows the student's midterm schedule for the current language, loading it from the backend or
 * from a per-language cache file. When the device is online, or no cache exists for the language,
 * a background task requests the schedule. It parses each entry into a record, writes the result
 * to the cache and fills the shared list the adapter shows. Offline with a cache, the records are
 * read from the file instead. The list and an empty-state flag go into the saved state, so a
 * recreated activity redraws without a new request.
 */
package kz.seltevan.univer.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import app.adapters.ExamScheduleAdapter;
import app.data.ErrorMessenger;
import app.core.shared.data.model.PersonRecord;
import app.net.api.BaseApi;
import app.net.api.NetworkUtils;

import kz.seltevan.univer.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every record field is reused for a schedule column: subject in city, type in region, teacher in
 * zip, room in phone, date in kind, time in code, and the language in email.
 */
public class MidtermScheduleActivity extends NavDrawerActivity {
    private LinearLayout progressLayout, emptyLayout;
    private ExamScheduleAdapter scheduleAdapter;
    private BaseApi apiClient;
    /**
     * The one list the adapter holds; every load clears or fills this instance and then notifies
     * the adapter, and never replaces it.
     */
    private ArrayList<PersonRecord> scheduleList;

    @Override
    protected void onSemestersLoaded() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(localizer.getLocalizedString("midterm_schedule"));
        setContentView(R.layout.activity_midterm_schedule);
        setupDrawer(this);

        scheduleList = new ArrayList<>();
        progressLayout = findViewById(R.id.progress_layout);
        emptyLayout = findViewById(R.id.no_midterm_schedule);
        ((TextView) emptyLayout.getChildAt(0)).setText(localizer.getLocalizedString("no_data_in_midterm_schedule"));
        ListView listView = findViewById(R.id.list_midterm_schedule);
        apiClient = new BaseApi(this);

        // A saved list exists only when onSaveInstanceState saw records or a visible empty layout,
        // so this branch redraws either state without a request.
        if (savedInstanceState != null && savedInstanceState.getParcelableArrayList("scheduleList") != null) {//restore records from saved state
            // Only the empty case needs restoring here, since the empty layout is otherwise left
            // as the layout file sets it.
            if (savedInstanceState.getBoolean("isEmpty"))
                emptyLayout.setVisibility(View.VISIBLE);
            scheduleList = savedInstanceState.getParcelableArrayList("scheduleList");
            scheduleAdapter = new ExamScheduleAdapter(this, scheduleList);
            listView.setAdapter(scheduleAdapter);
        } else {
            progressLayout.setVisibility(View.VISIBLE);
            scheduleAdapter = new ExamScheduleAdapter(this, scheduleList);
            listView.setAdapter(scheduleAdapter);
            // The cache is used only offline and only when it holds at least one record. A cached
            // empty schedule is one placeholder record, so it still counts as a hit. With no
            // connection and no cache, the task still runs and its failure ends in the error
            // toast.
            if (NetworkUtils.isNetworkAvailable(this) || loadSchedule(PreferenceManager.getDefaultSharedPreferences(this).getString
                    ("pref_lang", "ru-RU")).size() == 0) {
                emptyLayout.setVisibility(View.GONE);
                // With empty year and semester, the task sends a single test parameter instead of
                // a year and semester.
                new ScheduleLoadTask(this).execute("", "");
            } else {
                showCachedSchedule(PreferenceManager.getDefaultSharedPreferences(this).getString
                        ("pref_lang", "ru-RU"));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents carrying this extra set to true trigger a reload; others leave the current
        // list as it is.
        if (intent.getBooleanExtra("isMyIntent", false)) {
            setupSpinner(this, false);
            progressLayout.setVisibility(View.VISIBLE);
            // Emptied while the task loads; its result then replaces the list.
            scheduleList.clear();
            scheduleAdapter.notifyDataSetChanged();
            if (NetworkUtils.isNetworkAvailable(this) || loadSchedule(PreferenceManager.getDefaultSharedPreferences(this).getString
                    ("pref_lang", "ru-RU")).size() == 0) {
                emptyLayout.setVisibility(View.GONE);
                new ScheduleLoadTask(this).execute("", "");
            } else
                showCachedSchedule(PreferenceManager.getDefaultSharedPreferences(this).getString
                        ("pref_lang", "ru-RU"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Nothing is saved while a load is still in progress and nothing is shown, so a recreated
        // activity starts a fresh load.
        if (scheduleList.size() > 0 || emptyLayout.getVisibility() == View.VISIBLE) {//save records in saved state
            if (emptyLayout.getVisibility() == View.VISIBLE)
                savedInstanceState.putBoolean("isEmpty", true);
            savedInstanceState.putParcelableArrayList("scheduleList", scheduleList);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Callers reach this only when the cache for the language is non-empty, and the list has just
     * been created or cleared, so get(0) is the first cached record.
     */
    private void showCachedSchedule(String lang) {
        emptyLayout.setVisibility(View.GONE);
        scheduleList.addAll(loadSchedule(lang));
        // The placeholder written by the task sets only email, so a null city on the first record
        // means the backend had no entries.
        if (null == scheduleList.get(0).getCity()) //a placeholder record marks an empty cached schedule
            scheduleList.clear();
        scheduleAdapter.notifyDataSetChanged();
        if (scheduleList.size() > 0)
            emptyLayout.setVisibility(View.GONE);
        else
            emptyLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
    }

    //Fetch midterm schedule from backend
    private static class ScheduleLoadTask extends AsyncTask<String, Void, Void> {
        private WeakReference<MidtermScheduleActivity> actRef;
        /**
         * Stays null when the request fails or its JSON cannot be parsed; onPostExecute uses that
         * to choose between updating the list and showing a toast.
         */
        String response;
        /** Filled off the UI thread; onPostExecute puts it in the list the adapter shows. */
        ArrayList<PersonRecord> loaded = new ArrayList<>();

        ScheduleLoadTask(MidtermScheduleActivity context) {
            actRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(String... params) {
            MidtermScheduleActivity activity = actRef.get();
            if (null == activity || activity.isFinishing())
                return null;

            HashMap<String, String> queryParams = new HashMap<>();
            // Year and semester are sent only when both are non-empty; otherwise the request
            // carries test=test.
            if (!params[0].equals("") && !params[1].equals("")) {
                queryParams.put("year", params[0]);
                queryParams.put("semester", params[1]);
            } else
                queryParams.put("test", "test");
            // A null response means the request failed or its answer could not be read;
            // onPostExecute shows a toast for it.
            response = activity.apiClient.requestWithRetry("student/midtermSchedule/", 2, queryParams, activity);
            if (null != response) {
                try {
                    JSONObject json = new JSONObject(response);
                    boolean isError = false;
                    // A response without "code" is parsed too; any other code than "0" is an
                    // error.
                    if (json.opt("code") != null) {
                        isError = !json.get("code").toString().equals("0");
                    }

                    // A non-zero code leaves response non-null and loaded empty, so onPostExecute
                    // shows the empty layout and the cache is left unchanged.
                    if (!isError) {
                        JSONArray data = (JSONArray) json.get("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject midtermObject = data.getJSONObject(i);
                            PersonRecord person = new PersonRecord();
                            person.setCity(midtermObject.getString("subject"));
                            person.setRegion(midtermObject.getString("type"));
                            person.setZip(midtermObject.getString("teacher"));
                            // Faculty and room are joined with " | ", so "A" and "101" give "A |
                            // 101".
                            person.setPhone(midtermObject.getString("audienceFaculty") + " | " + midtermObject.getString("audience"));
                            person.setKind(midtermObject.getString("date"));
                            person.setCode(midtermObject.getString("time"));
                            person.setEmail(PreferenceManager.getDefaultSharedPreferences(activity).getString(
                                    "pref_lang", "ru-RU"));
                            loaded.add(person);
                        }
                        //an empty schedule is cached as a single placeholder record
                        ArrayList<PersonRecord> cachedSchedule = null;
                        SharedPreferences sharedPreferences = null;
                        // Either branch writes one file for the language just read, so an empty
                        // reply replaces an older cached schedule with the placeholder.
                        if (loaded.size() != 0) {
                            cachedSchedule = loaded;
                            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        } else {
                            cachedSchedule = new ArrayList<>();
                            PersonRecord person = new PersonRecord();
                            person.setEmail(PreferenceManager.getDefaultSharedPreferences(activity).getString(
                                    "pref_lang", "ru-RU"));
                            cachedSchedule.add(person);
                            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        }
                        activity.saveSchedule(cachedSchedule, sharedPreferences.getString(
                                "pref_lang", "ru-RU"));
                    }
                } catch (JSONException ignored) {
                    // Setting response to null makes onPostExecute show the connection toast
                    // rather than the partly filled list.
                    response = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            MidtermScheduleActivity activity = actRef.get();
            if (null == activity || activity.isFinishing())
                return;

            if (null != response) {
                // The loaded records replace the list instead of being added, so a reload never
                // duplicates earlier entries.
                activity.scheduleList.clear();
                activity.scheduleList.addAll(loaded);
                if (activity.scheduleList.size() > 0)
                    activity.emptyLayout.setVisibility(View.GONE);
                else
                    activity.emptyLayout.setVisibility(View.VISIBLE);
                activity.scheduleAdapter.notifyDataSetChanged();
            } else
                new ErrorMessenger(activity).showToast("NoConnectionError");
            activity.progressLayout.setVisibility(View.GONE);
        }
    }

    //Save schedule for the language
    private void saveSchedule(ArrayList<PersonRecord> list, String lang) {
        String fileName = "midterm_schedule_" + lang;
        File file = new File(getFilesDir().getPath() + "/" + fileName);

        try {
            // Opening without append and closing at once truncates any earlier cache before the
            // new object is written.
            FileOutputStream refresh = new FileOutputStream(file, false);
            refresh.close();

            try (FileOutputStream fileout = openFileOutput(fileName, MODE_PRIVATE);
                 ObjectOutputStream oos = new ObjectOutputStream(fileout)) {
                oos.writeObject(list);
            }
        } catch (IOException ignored) {
            // a partly written cache is not left behind
            file.delete();
        }

    }

    //Load schedule for the language
    private ArrayList<PersonRecord> loadSchedule(String lang) {
        String fileName = "midterm_schedule_" + lang;

        ArrayList<PersonRecord> list = new ArrayList<>();
        try {
            File cachedFile = new File(getFilesDir().getPath() + "/" + fileName);
            if (cachedFile.exists()) {
                try (FileInputStream in = openFileInput(fileName);
                     ObjectInputStream ois = new ObjectInputStream(in)) {
                    list = (ArrayList<PersonRecord>) ois.readObject();
                }
            }
        } catch (IOException | ClassNotFoundException ignored) {
        }
        return list;
    }
}
