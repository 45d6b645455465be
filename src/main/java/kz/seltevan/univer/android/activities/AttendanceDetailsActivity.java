/*
 * Shows the attendance marks of one subject, picked by index from a list passed in the launching
 * intent, as tabbed pages with a semester spinner in the toolbar. On a fresh start it either loads
 * a cached copy from a private file, when offline and the database says the data was loaded, or
 * posts a request in a background task. The task parses the JSON reply into the record's extras
 * and groups, marks the attendance as loaded and writes the updated record back into the cached
 * list. The pager is then built from the record's extras, and spinner choices are passed to the
 * visible fragment through the selected key.
 */
package kz.seltevan.univer.android.activities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.viewpager.widget.ViewPager;

import app.adapters.SubjectPagerAdapter;
import app.adapters.TitleSpinnerAdapter;
import app.data.ErrorMessenger;
import app.core.shared.data.model.ProfileRecord;
import app.net.api.BaseApi;
import app.net.api.NetworkUtils;
import app.ui.fragments.AttendanceFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kz.seltevan.univer.android.R;
import kz.seltevan.univer.android.view.SlidingTabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceDetailsActivity extends NavDrawerActivity {
    /**
     * The subject entry taken from the intent; the load task replaces its extras and groups, and
     * the same object is written back to the cache file at index position.
     */
    private ProfileRecord record;
    private String year;
    private String semesterNumber;
    private BaseApi api;
    /**
     * Index of this subject both in the intent list and in the cached list on disk; it is -1 if
     * the intent has no "position" extra.
     */
    private int position;
    /**
     * Default key used until the spinner reports a selection; after that it holds a value from
     * titles.
     */
    private String selectedKey = "РК1";
    private LinearLayout progressLayout;
    private SubjectPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Maps each spinner label to its tag prefix, in label order. The load task relies on this
     * order to line up the marks maps with the group keys.
     */
    private LinkedHashMap<String, String> titles = new LinkedHashMap<>();
    /**
     * Sent to the server as "groupInfo" and used with year and semester as the database key for
     * the loaded flag.
     */
    private String summary;
    /**
     * Set only by a real touch on the spinner, so the selection the spinner fires on setup does
     * not refresh the fragment.
     */
    private boolean userTouched;
    private boolean loading;

    /**
     * Runs the network request and parsing off the main thread and holds the activity weakly, so a
     * closed activity is skipped rather than updated.
     */
    private static class LoadAttendanceTask extends AsyncTask<String, Void, Void> {

        private WeakReference<AttendanceDetailsActivity> activityRef;
        String response;

        LoadAttendanceTask(AttendanceDetailsActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(String... params) {
            AttendanceDetailsActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
                paramsMap.put("year", params[0]);
                paramsMap.put("semester", params[1]);
                paramsMap.put("groupInfo", params[2]);
                // Type 2 sends the request as POST.
                response = activity.api.requestWithRetry("student/attendanceFullNew/", 2, paramsMap, activity);
                if (null != response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        boolean isOk = true;
                        // No "code", or code "0", lets the data be parsed.
                        if (json.opt("code") != null) {
                            isOk = json.get("code").toString().equals("0");
                        }
                        if (isOk) {
                            JSONArray data = (JSONArray) json.get("data");
                            List<LinkedHashMap<String, String>> marks = new ArrayList<>();
                            List<String> tags = new ArrayList<>();
                            LinkedHashMap<String, String> extras = new LinkedHashMap<>();
                            // Each object without "t" adds one marks map per title, in titles
                            // order. Each object with "t" adds one tag instead.
                            for (int i = 0; i < data.length(); i++) {
                                if (!data.getJSONObject(i).has("t")) {
                                    JSONObject jo = data.getJSONObject(i);
                                    for (String key : activity.titles.values()) {
                                        // A missing title key throws JSONException and abandons
                                        // the whole parse, so the record, the database flag and
                                        // the file stay as they were.
                                        activity.addMarks(jo, key, marks);
                                    }
                                } else {
                                    tags.add(data.getJSONObject(i).getString("t"));
                                }
                            }
                            // The part of a tag before the first "_" becomes the key and the rest
                            // becomes the value; for example "a_b_c" gives key "a" and value
                            // "b_c".
                            for (int j = 0; j < tags.size(); j++) {
                                extras.put(tags.get(j).substring(0, tags.get(j).indexOf("_")),
                                        tags.get(j).substring(tags.get(j).indexOf("_") + 1));
                            }
                            activity.record.setExtras(extras);
                            LinkedHashMap<String, LinkedHashMap<String, String>> groups = new LinkedHashMap<>();
                            // Marks are laid out as one block per tag, each block holding one map
                            // per title. For example, 2 tags and 3 titles give 6 maps, so height
                            // is 3 and tag j, title k is at index j*3+k. With no tags there are no
                            // groups.
                            int height = tags.size() == 0 ? 0 : marks.size()/tags.size();
                            for (int j = 0; j < tags.size(); j++) {
                                String prefix = tags.get(j).substring(0, tags.get(j).indexOf("_"));
                                for (int k = 0; k < height; k++) {
                                    // With a made-up tag "x_y" and title values "p" and "q", the
                                    // keys are "x_p" and "x_q", mapped to marks at j*height and
                                    // j*height+1.
                                    groups.put(prefix + "_" + (new ArrayList<>(activity.titles.values())).get(k),
                                            marks.get(j * height + k));
                                }
                            }
                            activity.record.setGroups(groups);
                            // Records that this year, semester and summary were loaded, which
                            // onCreate checks before it uses the cache offline.
                            activity.database.saveAttendance(activity.year, activity.semesterNumber, activity.summary, 1);

                            activity.saveRecords();
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AttendanceDetailsActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Any non-null reply rebuilds the pager, even when the code was not "0" or parsing
                // failed; then it shows the record as it stood before.
                if (null != response) {
                    activity.setupPager(null);
                } else {
                    new ErrorMessenger(activity).showToast("NoConnectionError");
                }
                // The progress view is hidden on both paths.
                activity.progressLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes the current record into the cached list for this year, semester and language
     * preference. The file name matches the one readRecord and readRecords use.
     */
    private void saveRecords() {
        String fileName = year + "_" + semesterNumber + "_"
                + PreferenceManager.getDefaultSharedPreferences(this).getString("pref_lang", "ru-RU");
        String path = getFilesDir().getPath() + "/" + fileName;
        File f = new File(path);
        ArrayList<ProfileRecord> records = readRecords();
        try {
            // If the file held fewer than position+1 entries, or did not exist, the list is
            // written back without this record.
            records.set(position, record);
        } catch (IndexOutOfBoundsException ignored) {
        }
        try {
            // Empties the file before the serialized list is written.
            new FileOutputStream(f, false).close();
            FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(records);
            oos.close();
            out.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Collects one title's entries as date to mark, skipping entries without "date". A repeated
     * date keeps its last mark. The map is added even when empty, so the indexes stay aligned with
     * the tags.
     */
    private void addMarks(JSONObject jo, String key, List<LinkedHashMap<String, String>> list) throws JSONException {
        JSONArray array = jo.getJSONArray(key);
        LinkedHashMap<String, String> marks = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            if (o.has("date")) {
                marks.put(o.getString("date"), o.getString("mark"));
            }
        }
        list.add(marks);
    }

    /**
     * Offline path: the pager is filled from the file copy instead of the network.
     */
    private void showCached() {
        record = readRecord();
        setupPager(null);
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Deserializes the cached list and returns this subject's entry. Any read or class error
     * leaves an empty list.
     */
    private ProfileRecord readRecord() {
        String fileName = year + "_" + semesterNumber + "_"
                + PreferenceManager.getDefaultSharedPreferences(this).getString("pref_lang", "ru-RU");
        ArrayList<ProfileRecord> records = new ArrayList<>();
        try {
            String path = getFilesDir().getPath() + "/" + fileName;
            File f = new File(path);
            if (f.exists()) {
                FileInputStream in = openFileInput(fileName);
                ObjectInputStream ois = new ObjectInputStream(in);
                records = (ArrayList<ProfileRecord>) ois.readObject();
                ois.close();
                in.close();
            }
        } catch (IOException | ClassNotFoundException ignored) {
        }
        // Needs a cache file holding an entry at position; otherwise get throws. onCreate only
        // calls this after the database reports the data loaded.
        return records.get(position);
    }

    /**
     * Returns the whole cached list, or an empty list when the file is absent or cannot be read.
     */
    private ArrayList<ProfileRecord> readRecords() {
        String fileName = year + "_" + semesterNumber + "_"
                + PreferenceManager.getDefaultSharedPreferences(this).getString("pref_lang", "ru-RU");
        ArrayList<ProfileRecord> records = new ArrayList<>();
        try {
            String path = getFilesDir().getPath() + "/" + fileName;
            File f = new File(path);
            if (f.exists()) {
                FileInputStream in = openFileInput(fileName);
                ObjectInputStream ois = new ObjectInputStream(in);
                records = (ArrayList<ProfileRecord>) ois.readObject();
                ois.close();
                in.close();
            }
        } catch (IOException | ClassNotFoundException ignored) {
        }
        return records;
    }

    /**
     * Builds one page per extras entry, titled "key - value", and links the sliding tabs to the
     * pager. savedInstanceState is non-null only on the restore path in onCreate.
     */
    private void setupPager(Bundle savedInstanceState) {
        List<String> extras = new ArrayList<>();
        for (String key : record.getExtras().keySet()) {
            extras.add(key + " - " + record.getExtras().get(key));
        }
        pagerAdapter = new SubjectPagerAdapter(getSupportFragmentManager(), extras);
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        // Restores the previously shown page after a configuration change.
        if (null != savedInstanceState && null != savedInstanceState.getParcelable("viewPager")) {
            viewPager.onRestoreInstanceState(savedInstanceState.getParcelable("viewPager"));
        }
        SlidingTabLayout slidingTabLayout = findViewById(R.id.sliding_tabs);
        slidingTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.dark_blue));
        slidingTabLayout.setDividerColors(ContextCompat.getColor(this, R.color.light_gray));
        slidingTabLayout.setViewPager(viewPager);
        slidingTabLayout.setAdapterType("Attendance");
    }

    @Override
    public void onSemestersLoaded() {
        // The listener returns true, which consumes the touch, so performClick on ACTION_UP is
        // what still opens the spinner.
        semesterSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                userTouched = true;
                if(e.getAction()==MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        semesterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The selected key is updated on every selection, including the one fired during
                // setup, so getSelectedKey always follows the spinner.
                String title = semesterSpinner.getSelectedItem().toString();
                setSelectedKey(titles.get(title));
                // The visible fragment is refreshed only after a real touch and once the pager
                // exists.
                if(userTouched) {
                    if(viewPager != null) {
                        AttendanceFragment fragment = (AttendanceFragment) pagerAdapter.getFragmentAt(viewPager.getCurrentItem());
                        if(fragment != null) {
                            // The page is invalidated before the fragment is told the new term.
                            pagerAdapter.invalidatePage(viewPager.getCurrentItem());
                            fragment.selectTerm(getSelectedKey());
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    protected void setupDrawer(Activity context) {
        super.setupDrawer(context);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        List<String> symbols = new ArrayList<>();
        for (String s : titles.keySet()) {
            symbols.add(s);
        }
        // The spinner lists the title labels, with no item marked as selected at first.
        TitleSpinnerAdapter adapter = new TitleSpinnerAdapter(this, symbols);
        semesterSpinner.setAdapter(adapter);
        adapter.setSelectedIndex(-1);
        // Called here so the listeners are attached right after the adapter is set.
        onSemestersLoaded();
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_nav, R.string.close_nav) {
            @Override
            public void onDrawerSlide(View v, float s) {
                super.onDrawerSlide(v, 0);
            } // Always passes a zero offset so the indicator does not animate

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // While the drawer is open, the spinner is hidden and the bar shows a back arrow
                // with the app name. Closing the drawer reverses this.
                setDrawerIndicatorEnabled(true);
                semesterSpinner.setVisibility(View.GONE);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
                }
                super.onDrawerSlide(drawerView, 0);
            }

            @Override
            public void onDrawerClosed(View v) {
                super.onDrawerClosed(v);
                setDrawerIndicatorEnabled(false);
                semesterSpinner.setVisibility(View.VISIBLE);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // The toggle starts with its indicator off, to match the closed drawer.
        drawerToggle.setDrawerIndicatorEnabled(false);
    }

    public ProfileRecord getRecord() {
        return record;
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_details);

        semesterSpinner = findViewById(R.id.toolbar_spinner);

        // Assigns position from the intent while reading the entry; an absent "position" gives -1.
        record = (ProfileRecord) getIntent().getParcelableArrayListExtra("subjectsList").get(position = getIntent().getIntExtra("position", -1));
        // Builds titles by pairing each label with its tag cut at the last "_"; for example a tag
        // "a_b_c" gives "a_b". Labels and tags are read at the same index.
        for (int i = 0; i < record.getLabels().size(); i++) {
            titles.put(record.getLabels().get(i),
                    record.getTags().get(i).substring(0, record.getTags().get(i).lastIndexOf("_")));
        }
        // Must run after titles is filled, because the spinner adapter is built from its keys.
        setupDrawer(this);
        progressLayout = findViewById(R.id.progress_layout);

        // year and semesterNumber are read after the drawer setup but before the task starts,
        // since both go into the request and the file name.
        year = getIntent().getStringExtra("year");
        semesterNumber = getIntent().getStringExtra("semesterNumber");
        summary = record.getSummary();
        api = new BaseApi(this);

        if (savedInstanceState == null) {
            setLoading(true);
            progressLayout.setVisibility(View.VISIBLE);
            // The cache is used only when there is no network and the data was loaded before. In
            // every other case the request runs, and a failed request ends in the connection error
            // toast.
            if (!NetworkUtils.isNetworkAvailable(this) && database.isAttendanceLoaded(year, semesterNumber, summary)) {
                showCached();
            } else {
                LoadAttendanceTask task = new LoadAttendanceTask(this);
                task.execute(year, semesterNumber, summary);
            }
        } else {
            // After a configuration change no request is made; the pager is rebuilt from the
            // intent's record and the saved page state.
            setLoading(false);
            // Restores the term chosen before the configuration change.
            setSelectedKey(savedInstanceState.getString("rk"));
            setupPager(savedInstanceState);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState); // Always call the superclass so it can restore the view hierarchy
        // Restores the drawer indicator when the drawer was open at save time.
        if (savedInstanceState.getBoolean("isDrawerOpen")) {
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // viewPager stays null until setupPager has run, for example while the first load is still
        // in progress.
        if (viewPager != null) {
            outState.putParcelable("viewPager", viewPager.onSaveInstanceState());
        }
        outState.putBoolean("isDrawerOpen", drawerLayout.isDrawerOpen(GravityCompat.START));
        // Saved under "rk" and read back in onCreate on the restore path.
        outState.putString("rk", getSelectedKey());
        super.onSaveInstanceState(outState);
    }

    public void setSelectedKey(String selectedKey) {
        this.selectedKey = selectedKey;
    }
}
