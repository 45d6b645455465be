/*
 * Shows the student's exam schedule in a list. It fetches the schedule from the server in a
 * background task and caches it per language in a private file for offline use. onCreate and
 * onNewIntent choose the source the same way: the cache is read only when no network is available
 * and the cached file for the current pref_lang holds at least one record. ExamScheduleTask parses
 * the JSON into PersonRecord items off the UI thread and saves them, then replaces the contents of
 * scheduleList, which the adapter wraps, on the UI thread. On recreation the list and an empty
 * flag come back from the saved Bundle instead of being fetched again.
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

import app.adapters.ExamScheduleAdapter;
import app.data.ErrorMessenger;
import app.core.shared.data.model.PersonRecord;
import app.net.api.BaseApi;
import app.net.api.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import kz.seltevan.univer.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamScheduleActivity extends NavDrawerActivity
{
    /**
     * Built over scheduleList in onCreate; every in-place change to that list is followed by
     * notifyDataSetChanged so the ListView redraws.
     */
    private ExamScheduleAdapter adapter;
    /**
     * The adapter wraps this exact list; the task refills it and showCachedSchedule appends to it.
     * Change its contents in place; reassign it only before a new adapter is built.
     */
    private ArrayList<PersonRecord> scheduleList;
    /**
     * progressLayout is visible while a load runs; emptyLayout is visible only after a finished
     * load produced no records.
     */
    private LinearLayout progressLayout, emptyLayout;
    /**
     * Read by ExamScheduleTask through its activity reference to send the request.
     */
    private BaseApi apiClient;

    /**
     * Writes the whole list with Java serialization to a private file named exam_schedule_ plus
     * the language code, so each language keeps its own cache. The first stream opens that path
     * without append and closes at once, which truncates the file before the object stream
     * rewrites it. An IOException is swallowed, so a failed save shows up only as a missing or
     * stale cache.
     */
    private void saveSchedule(ArrayList<PersonRecord> scheduleList, String lang)
    {
        String fileName = "exam_schedule_" + lang;
        String path = this.getFilesDir().getPath() + "/" + fileName;

        File schedule = new File(path);
        FileOutputStream fos;
        try
        {
            fos = new FileOutputStream(schedule, false);
            fos.close();

            // openFileOutput writes under getFilesDir, the same directory the path above points
            // into; try-with-resources closes the object stream before the file stream.
            try(FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(out))
            {
                oos.writeObject(scheduleList);
            }
        }
        catch(IOException ignored)
        {
        }
    }

    /**
     * Reads back what saveSchedule wrote for the given language. A missing file, an I/O error or
     * an unknown class all give an empty list rather than null, so callers test size(). The cast
     * is unchecked because readObject returns Object.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<PersonRecord> loadSchedule(String lang)
    {
        String fileName = "exam_schedule_" + lang;
        String path = this.getFilesDir().getPath() + "/" + fileName;
        File scheduleFile = new File(path);
        ArrayList<PersonRecord> scheduleList = new ArrayList<>();

        try
        {
            if(!scheduleFile.exists()) return scheduleList;

            try(FileInputStream in = openFileInput(fileName);
                ObjectInputStream ois = new ObjectInputStream(in))
            {
                scheduleList = (ArrayList<PersonRecord>) ois.readObject();
            }
        }
        catch(IOException | ClassNotFoundException ignored)
        {
        }

        return scheduleList;
    }

    /**
     * Appends the cached records to scheduleList, so the caller must start with an empty list:
     * onCreate has a fresh one and onNewIntent clears it. Both callers only get here after
     * loadSchedule returned a non-empty list, so get(0) has an element. Example: the server
     * answered with zero exams, so the task cached one placeholder record that has only its
     * language set; loadSchedule returns size 1, passing the caller's check, and here the unset
     * phone causes the list to be cleared and the empty view to be shown.
     */
    private void showCachedSchedule(String lang)
    {
        emptyLayout.setVisibility(View.GONE);
        scheduleList.addAll(loadSchedule(lang));
        if(scheduleList.get(0).getPhone() == null)
        {
            // is empty ArrayList
            scheduleList.clear();
        }
        adapter.notifyDataSetChanged();

        if(scheduleList.size() > 0)
        {
            emptyLayout.setVisibility(View.GONE);
        }
        else
        {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // The progress view is hidden whichever branch ran.
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Builds the views and then either restores the saved list or starts a load from the cache or
     * the network.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(localizer.getLocalizedString("exam_schedule"));

        setContentView(R.layout.activity_exam_schedule);
        setupDrawer(this);

        scheduleList = new ArrayList<>();
        progressLayout = findViewById(R.id.progress_layout);
        emptyLayout = findViewById(R.id.no_exam_schedule);
        ((TextView) emptyLayout.getChildAt(0)).setText(localizer.getLocalizedString("no_data_in_exam_schedule"));
        ListView resultList = findViewById(R.id.list_exam_schedule);
        apiClient = new BaseApi(this);

        // The list is present only if onSaveInstanceState stored it, which happens when records
        // were shown or the empty view was visible.
        if(savedInstanceState != null && savedInstanceState.getParcelableArrayList("scheduleList") != null)
        {
            // recover previous session
            if(savedInstanceState.getBoolean("isEmpty")) emptyLayout.setVisibility(View.VISIBLE);

            // The saved list replaces the fresh one before the adapter is built over it, as the
            // field's rule requires.
            scheduleList = savedInstanceState.getParcelableArrayList("scheduleList");
            adapter = new ExamScheduleAdapter(this, scheduleList);
            resultList.setAdapter(adapter);
        }
        else
        {
            progressLayout.setVisibility(View.VISIBLE);
            adapter = new ExamScheduleAdapter(this, scheduleList);
            resultList.setAdapter(adapter);

            // The network is checked first, so when online the server is always asked even if a
            // cache exists; pref_lang falls back to ru-RU when unset. The cache file is read
            // twice, once here for the size check and again inside showCachedSchedule.
            if(!NetworkUtils.isNetworkAvailable(this)
                    && loadSchedule(PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("pref_lang", "ru-RU")).size() != 0)
            {
                // load exam schedule from device
                this.showCachedSchedule(PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("pref_lang", "ru-RU"));
            }
            else
            {
                emptyLayout.setVisibility(View.GONE);
                ExamScheduleTask task = new ExamScheduleTask(this);
                // Two empty strings make the task post the test parameter instead of a year and
                // semester.
                task.execute("", "");
            }
        }
    }

    @Override
    protected void onSemestersLoaded()
    {
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Reloads data only for intents carrying the isMyIntent flag
        if(intent.getBooleanExtra("isMyIntent", false))
        {
            this.setupSpinner(this, false);
            progressLayout.setVisibility(View.VISIBLE);
            // Cleared first because showCachedSchedule appends rather than replaces.
            scheduleList.clear();
            adapter.notifyDataSetChanged();

            // Same cache-or-network choice as onCreate, now filling the just-cleared list.
            if(!NetworkUtils.isNetworkAvailable(this)
                    && loadSchedule(PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("pref_lang", "ru-RU")).size() != 0)
            {
                // load exam schedule from device
                this.showCachedSchedule(PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("pref_lang", "ru-RU"));
            }
            else
            {
                emptyLayout.setVisibility(View.GONE);
                ExamScheduleTask task = new ExamScheduleTask(this);
                task.execute("", "");
            }
        }
    }

    /**
     * Stores the list only once a load has ended with something visible. While the first load is
     * still running, the list is empty and the empty view hidden, so nothing is stored and the
     * recreated activity fetches again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        if(scheduleList.size() > 0 || emptyLayout.getVisibility() == View.VISIBLE)
        {
            // The flag lets onCreate show the empty view again, since a restored empty list alone
            // would not.
            if(emptyLayout.getVisibility() == View.VISIBLE) outState.putBoolean("isEmpty", true);
            outState.putParcelableArrayList("scheduleList", scheduleList);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Static, holding the activity only through a WeakReference, so a pending request does not
     * keep a destroyed activity alive; both callbacks stop if the activity is gone or finishing.
     */
    private static class ExamScheduleTask extends AsyncTask<String, Void, Void>
    {
        private WeakReference<ExamScheduleActivity> activityRef;
        /**
         * Null tells onPostExecute that the request failed or its JSON could not be parsed.
         */
        String lastResponse;
        /** Filled off the UI thread; onPostExecute puts it in the list the adapter shows. */
        ArrayList<PersonRecord> loaded = new ArrayList<>();

        ExamScheduleTask(ExamScheduleActivity context)
        {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(String... params)
        {
            ExamScheduleActivity activity = activityRef.get();
            if(activity == null || activity.isFinishing()) return null;

            HashMap<String, String> postParams = new HashMap<>();
            // params are year and semester; if either is empty, the single pair test=test is
            // posted instead.
            if(params[0].equals("") || params[1].equals(""))
            {
                postParams.put("test", "test");
            }
            else
            {
                postParams.put("year", params[0]);
                postParams.put("semester", params[1]);
            }
            lastResponse = activity.apiClient.requestWithRetry("student/examSchedule/", 2,
                    postParams, activity);

            if(lastResponse != null)
            {
                JSONObject json;
                try
                {
                    json = new JSONObject(lastResponse);
                    // Success means no "code", or a code equal to "0".
                    boolean isSuccess = json.opt("code") == null
                            || json.get("code").toString().equals("0");
                    // With a non-zero code, nothing is parsed or cached, but lastResponse stays
                    // non-null, so onPostExecute clears the list and shows the empty view without
                    // a toast.
                    if(isSuccess)
                    {
                        JSONArray exams = (JSONArray) json.get("data");
                        for(int i = 0; i < exams.length(); i++)
                        {
                            // getString throws on a missing field; nothing is then shown or cached.
                            JSONObject examObject = exams.getJSONObject(i);
                            PersonRecord listItem = new PersonRecord();

                            // Exam data is carried in PersonRecord fields: subject in city, type
                            // in region, teacher in zip, date in kind, time in code.
                            listItem.setCity(examObject.getString("subject"));
                            listItem.setRegion(examObject.getString("type"));
                            listItem.setZip(examObject.getString("teacher"));
                            // Phone joins audienceFaculty and audience with " | ", so "A" and
                            // "101" give "A | 101"; email stores the language the record was
                            // loaded in.
                            listItem.setPhone(examObject.getString("audienceFaculty")
                                    + " | " + examObject.getString("audience"));
                            listItem.setKind(examObject.getString("date"));
                            listItem.setCode(examObject.getString("time"));
                            listItem.setEmail(PreferenceManager.getDefaultSharedPreferences(activity)
                                    .getString("pref_lang", "ru-RU"));
                            loaded.add(listItem);
                        }

                        // offline support
                        ArrayList<PersonRecord> holder = new ArrayList<>();
                        SharedPreferences sPref;
                        if(loaded.size() != 0)
                        {
                            // holder becomes the same list object as loaded, not a copy.
                            holder = loaded;
                            sPref = PreferenceManager.getDefaultSharedPreferences(activity);
                        }
                        else
                        {
                            PersonRecord dummy = new PersonRecord();
                            dummy.setEmail(PreferenceManager.getDefaultSharedPreferences(activity)
                                    .getString("pref_lang", "ru-RU"));
                            holder.add(dummy);

                            sPref = PreferenceManager.getDefaultSharedPreferences(activity);
                        }
                        activity.saveSchedule(holder, sPref.getString("pref_lang",
                                "ru-RU"));
                    }
                }
                catch(JSONException e)
                {
                    // Records added before the parse error stay in loaded, but the null response
                    // keeps onPostExecute from showing them.
                    lastResponse = null;
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param)
        {
            super.onPostExecute(param);

            ExamScheduleActivity activity = activityRef.get();
            if(activity == null || activity.isFinishing()) return;

            // A null response means the request failed or its answer could not be read; the list
            // stays untouched and a toast shows.
            if(lastResponse != null)
            {
                // Cleared and refilled in place because the adapter holds this exact list object.
                activity.scheduleList.clear();
                activity.scheduleList.addAll(loaded);
                if(activity.scheduleList.size() > 0)
                {
                    activity.emptyLayout.setVisibility(View.GONE);
                }
                else
                {
                    activity.emptyLayout.setVisibility(View.VISIBLE);
                }

                activity.adapter.notifyDataSetChanged();
            }
            else if(lastResponse == null)
            {
                ErrorMessenger messenger = new ErrorMessenger(activity);
                messenger.showToast("NoConnectionError");
            }
            // Hidden after either outcome so the spinner never stays up.
            activity.progressLayout.setVisibility(View.GONE);
        }
    }

}
