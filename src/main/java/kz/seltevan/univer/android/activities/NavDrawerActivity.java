/*
 * Base activity that builds the navigation drawer, the toolbar toggle and, for some screens, a
 * semester spinner in the toolbar. A subclass calls super.onCreate, which takes the localizer and
 * object cache from AppContainer, then calls setupDrawer or setupDrawerWithState after its layout
 * is set; drawerToggle must exist before onPostCreate, onConfigurationChanged and
 * onOptionsItemSelected use it. Drawer header data comes from a saved photo file and stored name
 * parts, read by loadDrawerData and refreshed from the server by PhotoAndProfileTask. Semesters
 * come from SemesterLoadTask, or from the database when offline, and each path ends in the
 * subclass's onSemestersLoaded.
 */
package kz.seltevan.univer.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.adapters.NavDrawerAdapter;
import app.adapters.TitleSpinnerAdapter;
import app.data.ObjectCache;
import app.data.ResourceManager;
import app.data.UniverPreferences;
import app.data.db.UniverDatabase;
import app.core.shared.data.model.Item;
import app.net.api.BaseApi;
import app.net.api.BitmapLoader;
import app.net.api.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kz.seltevan.univer.android.R;
import kz.seltevan.univer.android.app.AppContainer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that is setting up navigation drawer.
 * Every activity that is using drawer, should extend from it.
 */
public abstract class NavDrawerActivity extends AppCompatActivity {

    /**
     * Entries are built in setup from the title keys and icon array; an entry's list position is
     * the value the click listeners switch on.
     */
    protected List<Item> drawerItems = new ArrayList<>();
    protected NavDrawerAdapter drawerAdapter;
    protected DrawerLayout drawerLayout;
    protected ListView drawerList;
    /**
     * Decoded from studentPhoto.png by loadDrawerData; while it is null and a network is
     * available, setup starts PhotoAndProfileTask.
     */
    protected Bitmap studentPhoto;
    protected ObjectCache objectCache;
    protected ResourceManager localizer;
    /**
     * Holds the profile values stored through UniverPreferences.setFullName; it is passed to
     * NavDrawerAdapter.
     */
    protected List<String> nameParts = new ArrayList<>();
    protected ActionBarDrawerToggle drawerToggle;
    protected Spinner semesterSpinner;
    protected TitleSpinnerAdapter semesterAdapter;
    /**
     * Backs semesterAdapter, which is built on this list object, so replacing the field requires a
     * new adapter, as setupDrawerWithState does on restore.
     */
    protected ArrayList<String> semesters = new ArrayList<>();
    /**
     * Set as strings by SemesterLoadTask from the server response; the cache path does not set
     * them.
     */
    protected String currentYear;
    protected String currentSemester;
    /**
     * Maps spinner index to semester number (1 or 2); filled by SemesterLoadTask and saved to
     * objectCache under semNumbers.
     */
    protected HashMap<Integer, Integer> semesterNumbers = new HashMap<>();
    protected UniverPreferences storage;
    protected UniverDatabase database;

    /**
     * This method reloads drawer data and, if requested, resets the spinner and reloads semesters.
     *
     * @param activity - activity that is calling the method.
     */
    protected void setupSpinner(Activity activity, boolean spinnerVisibility) {
        // Rebuilds the drawer adapter on every call and fetches photo and profile again only while
        // studentPhoto is still null and a network is available.
        loadDrawerData();
        if (studentPhoto == null && NetworkUtils.isNetworkAvailable(this)) {
            new PhotoAndProfileTask().execute();
        }
        if (spinnerVisibility) {
            // The placeholder adapter shows only the screen title and cannot be clicked until real
            // semesters arrive; clearing semesters first keeps a reload from appending to the old
            // entries.
            String[] title = new String[]{getTitle().toString()};
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, title);
            semesterSpinner.setAdapter(adapter);
            semesterSpinner.setClickable(false);
            semesters.clear();
            semesterAdapter.notifyDataSetChanged();
            // if there is no internet, instead of loading semesters from server, we try to load them from db
            if (!NetworkUtils.isNetworkAvailable(this) && (database.getSemesters().size() != 0)) {
                fillSemestersFromCache();
            } else new SemesterLoadTask(activity).execute();
        }
    }

    protected void loadDrawerData() {
        // Reads the saved photo and name off the UI thread, then builds a fresh NavDrawerAdapter
        // on the UI thread; each call replaces the adapter rather than updating it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                File photoFile = new File(getFilesDir(), "studentPhoto.png");
                // The file is opened twice because decodeStream consumes the first stream; the
                // second decode is kept only if the first produced a bitmap. A missing file raises
                // FileNotFoundException, an IOException, and leaves studentPhoto unchanged.
                try (FileInputStream first = new FileInputStream(photoFile);
                     FileInputStream second = new FileInputStream(photoFile)) {
                    if (BitmapFactory.decodeStream(first) != null) {
                        studentPhoto = BitmapFactory.decodeStream(second);
                    }
                } catch (IOException ignore) {
                }
                // An empty stored name leaves the previous nameParts in place.
                if (storage.getFullName().size() > 0) {
                    nameParts = storage.getFullName();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                drawerAdapter = new NavDrawerAdapter(NavDrawerActivity.this, drawerItems, studentPhoto, nameParts);
                drawerList.setAdapter(drawerAdapter);
            }
        }.execute();
    }

    /**
     * Offline path: fills the spinner from the database, selects the first entry as a network load
     * does, and notifies the subclass the same way.
     */
    protected void fillSemestersFromCache() {
        semesters.addAll(database.getSemesters());
        semesterAdapter.setSelectedIndex(0);
        semesterSpinner.setAdapter(semesterAdapter);
        semesterSpinner.setClickable(true);
        semesterAdapter.notifyDataSetChanged();
        onSemestersLoaded();
    }


    /**
     * Called on the UI thread once semesters are in the spinner, from the cache path, a successful
     * SemesterLoadTask or a restored state.
     */
    protected abstract void onSemestersLoaded();

    /**
     * This method sets Toolbar, Navigation Drawer List and Drawer if spinner is not needed.
     *
     * @param activity - activity that is calling the method.
     */
    protected void setupDrawer(Activity activity) {
        // Must run after setContentView and after super.onCreate, since it looks up views and uses
        // the localizer set in onCreate.
        storage = new UniverPreferences(activity);
        database = AppContainer.getInstance(activity).getDatabase();
        drawerLayout = findViewById(R.id.nav_drawer_layout);

        // Eleven slots, one per drawer entry; each title key is resolved through localizer and
        // paired with the icon at the same index, with -1 when the icon array has no resource
        // there.
        String[] drawerTitles = new String[11];
        String[] drawerTitleKeys = this.getResources().getStringArray(R.array.nav_drawer_title_keys);
        for (int i = 0; i < drawerTitleKeys.length; i++) {
            drawerTitles[i] = localizer.getLocalizedString(drawerTitleKeys[i]);
        }
        TypedArray drawerIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        drawerList = findViewById(R.id.left_drawer);

        // filling drawer list
        for (int i = 0; i < drawerTitles.length; i++) {
            drawerItems.add(new Item(drawerTitles[i], drawerIcons.getResourceId(i, -1)));
        }
        // A TypedArray has to be recycled after use; it is released as soon as all icon ids are
        // read.
        drawerIcons.recycle();
        loadDrawerData();
        if (studentPhoto == null && NetworkUtils.isNetworkAvailable(this)) {
            new PhotoAndProfileTask().execute();
        }
        drawerLayout.setDrawerShadow(R.drawable.nav_drawer_shadow, GravityCompat.START);
        // Screens without a spinner get DrawerItemClickListener; setupDrawerWithState installs the
        // spinner variant.
        drawerList.setOnItemClickListener(new DrawerItemClickListener(this, activity));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
        }

        // Slide offsets are forced to 0 so the toolbar icon stays at the menu position; opening
        // shows the app name and closing restores the calling activity's title.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_nav, R.string.close_nav) {
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, 0);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
                }
                super.onDrawerSlide(drawerView, 0);
            }

            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(activity.getTitle().toString());
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * This method sets Toolbar, Navigation Drawer List, Drawer and Spinner with semesters.
     *
     * @param activity - activity that is calling the method.
     */
    protected void setupDrawerWithState(Activity activity, Bundle savedInstanceState) {
        // Same drawer construction as setupDrawer plus the semester spinner; savedInstanceState
        // decides whether semesters are loaded again or restored.
        storage = new UniverPreferences(activity);
        database = AppContainer.getInstance(activity).getDatabase();
        drawerLayout = findViewById(R.id.nav_drawer_layout);

        String[] drawerTitles = new String[11];
        String[] drawerTitleKeys = this.getResources().getStringArray(R.array.nav_drawer_title_keys);
        for (int i = 0; i < drawerTitleKeys.length; i++) {
            drawerTitles[i] = localizer.getLocalizedString(drawerTitleKeys[i]);
        }
        TypedArray drawerIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        drawerList = findViewById(R.id.left_drawer);

        // filling drawer list
        for (int i = 0; i < drawerTitles.length; i++) {
            drawerItems.add(new Item(drawerTitles[i], drawerIcons.getResourceId(i, -1)));
        }
        drawerIcons.recycle();

        loadDrawerData();
        if (studentPhoto == null && NetworkUtils.isNetworkAvailable(this)) {
            new PhotoAndProfileTask().execute();
        }

        drawerLayout.setDrawerShadow(R.drawable.nav_drawer_shadow, GravityCompat.START);
        drawerList.setOnItemClickListener(new SpinnerDrawerItemClickListener(this, activity));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The built-in title is hidden because the spinner occupies the toolbar; the drawer
            // listener below switches between the two.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
        }

        semesterSpinner = findViewById(R.id.toolbar_spinner);
        semesterAdapter = new TitleSpinnerAdapter(this, semesters);
        // A bundle without the semesters list counts as a fresh start, since onSaveInstanceState
        // writes that list only when it is non-empty.
        if (savedInstanceState == null || savedInstanceState.getStringArrayList("semesters") == null) {
            String[] title = new String[]{getTitle().toString()};
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, title);
            semesterSpinner.setAdapter(adapter);
            semesterSpinner.setClickable(false);
            // if there is no internet, instead of loading semesters from server, we try to load them from db
            if (!NetworkUtils.isNetworkAvailable(this) && (database.getSemesters().size() != 0)) {
                fillSemestersFromCache();
            } else new SemesterLoadTask(activity).execute();
        } else {
            // The restored list replaces the field, so the adapter is rebuilt on the new list and
            // its saved selection reapplied; no network or database access happens on this path.
            semesters = savedInstanceState.getStringArrayList("semesters");
            semesterAdapter = new TitleSpinnerAdapter(this, semesters);
            semesterAdapter.setSelectedIndex(savedInstanceState.getInt("selected"));
            semesterSpinner.setAdapter(semesterAdapter);
            onSemestersLoaded();
        }

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_nav, R.string.close_nav) {
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, 0);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // While the drawer is open the spinner is hidden and the app name shown as title;
                // closing reverses both.
                semesterSpinner.setVisibility(View.GONE);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                    getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
                }
                super.onDrawerSlide(drawerView, 0);
            }

            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                semesterSpinner.setVisibility(View.VISIBLE);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes to the toggle so its icon state follows rotation and
        // similar changes.
        drawerToggle.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must let this run before setupDrawer or setupDrawerWithState, which need
        // localizer.
        localizer = AppContainer.getInstance(this).getResourceManager();
        objectCache = AppContainer.getInstance(this).getObjectCache();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Closes the drawer when a drawer entry targets the screen already running, marked by the
        // isMyIntent extra; other intents leave it as it is.
        if (intent.getBooleanExtra("isMyIntent", false)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer; other items fall
        // through to default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState matches the icon to the restored drawer state; the zero slide offset and reset
        // indicator keep the menu icon shown.
        drawerToggle.syncState();
        drawerToggle.onDrawerSlide(null, 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A saved title equal to the app name means the drawer was open, since onDrawerOpened sets
        // that title, so the spinner stays hidden to match.
        super.onRestoreInstanceState(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(savedInstanceState.getString("Title"));
            if (semesterSpinner != null) {
                if (savedInstanceState.getString("Title") != null && savedInstanceState.getString("Title").equals(getResources().getString(R.string.app_name))) {
                    semesterSpinner.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (getSupportActionBar() != null)
            if (getSupportActionBar().getTitle() != null) {
                // The toolbar title is saved so onRestoreInstanceState can tell whether the drawer
                // was open.
                outState.putString("Title", getSupportActionBar().getTitle().toString());
            }
        // Saved only when there is something to restore; see setupDrawerWithState. The spinner
        // may still hold the placeholder ArrayAdapter, hence the cast fallback.
        if (semesters.size() > 0) {
            outState.putStringArrayList("semesters", semesters);
            try {
                outState.putInt("selected", ((TitleSpinnerAdapter) semesterSpinner.getAdapter())
                        .getSelectedIndex());
            } catch (ClassCastException e) {
                outState.putInt("selected", 0);
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * AsyncTask class for loading available semesters
     */
    protected class SemesterLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set to null when the request fails, the code is not 0 or the JSON is invalid;
         * onPostExecute then leaves the placeholder spinner as it is.
         */
        String response; // response from server
        /** Filled off the UI thread; onPostExecute puts it in the list the spinner shows. */
        ArrayList<String> loaded = new ArrayList<>();

        SemesterLoadTask(Activity activity) {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // creating parameters
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("test", "test");
            BaseApi sender = new BaseApi(NavDrawerActivity.this);
            response = sender.requestWithRetry("student/semesterInfo/", 2, postParams, NavDrawerActivity.this);
            if (response != null) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // if there is no error
                    if (responseObject.opt("code") == null || responseObject.get("code").toString().equals("0")) {
                        // accessing json object in data field
                        JSONObject data = (JSONObject) responseObject.get("data");
                        // Titles alternate backward from the current semester: with
                        // currentSemester 1 and currentYear Y, three semesters give fall Y, spring
                        // Y-1 and fall Y-1, with semesterNumbers {0:1, 1:2, 2:1}; the year drops
                        // after each fall entry.
                        int semestersCount = data.getInt("semestersCount");
                        int currentSemester = data.getInt("currentSemester");
                        int currentYear = data.getInt("currentYear");
                        NavDrawerActivity.this.currentYear = String.valueOf(currentYear);
                        NavDrawerActivity.this.currentSemester = String.valueOf(currentSemester);
                        String title;
                        for (int i = 0; i < semestersCount; i++) {
                            // Records the semester number for spinner index i before
                            // currentSemester flips for the next entry.
                            semesterNumbers.put(i, currentSemester);
                            if (currentSemester == 1) {
                                title = localizer.getLocalizedString("fall_semester") + " " + currentYear;
                                currentYear--;
                                currentSemester = 2;
                            } else {
                                title = localizer.getLocalizedString("spring_semester") + " " + currentYear;
                                currentSemester = 1;
                            }
                            loaded.add(title);
                        }
                        // Cache and database are written only when at least one semester was
                        // built, so a zero count keeps the semesters saved earlier.
                        if (loaded.size() > 0) {
                            objectCache.save("semNumbers", semesterNumbers);
                            database.saveSemesters(loaded);
                        }
                    } else response = null;
                } catch (JSONException e) {
                    response = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // if success filling spinner with data
            if (response != null) {
                // Runs on the UI thread, so the adapter-backed list is changed only here and not
                // in doInBackground; the first semester is selected.
                semesters.addAll(loaded);
                semesterAdapter.setSelectedIndex(0);
                semesterSpinner.setAdapter(semesterAdapter);
                semesterSpinner.setClickable(true);
                semesterAdapter.notifyDataSetChanged();
                onSemestersLoaded();
            }
        }
    }

    /**
     * AsyncTask to load student's photo and student's profile data
     */
    protected class PhotoAndProfileTask extends AsyncTask<Void, Void, Void> {

        /**
         * Null when the profile request fails, in which case parsing is skipped.
         */
        String response;
        List<String> profileValues = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            // The downloaded photo is written to the same studentPhoto.png that loadDrawerData
            // reads; a null bitmap skips the write.
            BitmapLoader loader = new BitmapLoader(NavDrawerActivity.this);
            Bitmap bmp = loader.loadBitmapWithRetry("student/photo/", NavDrawerActivity.this);
            if (bmp != null) {
                File photoFile = new File(getFilesDir(), "studentPhoto.png");
                FileOutputStream out;
                try {
                    out = new FileOutputStream(photoFile);
                    // PNG is lossless, so the quality value 100 does not change the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (IOException ignore) {

                }
            }
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("test", "test");
            BaseApi sender = new BaseApi(NavDrawerActivity.this);
            response = sender.requestWithRetry("student/profile/", 2, postParams, NavDrawerActivity.this);

// parsing json data
            if (response != null) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // if there is no error
                    if (responseObject.opt("code") == null || responseObject.get("code").toString().equals("0")) {
                        // Profile values come from the second element of data: every key of its
                        // first three objects, keeping the text after the first colon, so
                        // label:value yields value and a value without a colon is kept whole.
                        // Fewer than three objects or another shape throws JSONException, which is
                        // ignored and stores nothing.
                        JSONArray data = (JSONArray) responseObject.get("data");
                        JSONArray subData = data.getJSONArray(1);
                        for (int i = 0; i < 3; i++) {
                            Iterator<String> iter = subData.getJSONObject(i).keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                String value = subData.getJSONObject(i).getString(key);
                                value = value.substring(value.indexOf(":") + 1);
                                profileValues.add(value);
                            }
                        }
                        // Stored only when something was parsed; loadDrawerData later reads these
                        // as nameParts.
                        if (profileValues.size() > 0)
                            new UniverPreferences(NavDrawerActivity.this).setFullName(profileValues);
                    }
                } catch (JSONException ignored) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Rebuilds the drawer adapter so the new photo file and name appear; it runs even when
            // both downloads failed.
            loadDrawerData();

        }
    }

}
