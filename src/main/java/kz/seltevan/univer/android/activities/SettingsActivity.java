/*
 * Settings screen holding a single language list preference, framed by the shared navigation
 * drawer and an AppCompat toolbar. A PreferenceActivity has no AppCompat support of its own, so
 * content views, menu inflation, the title and lifecycle calls are forwarded to an
 * AppCompatDelegate. The drawer header shows a student photo and a name list, read from a cached
 * PNG file and from UniverPreferences. When no photo is loaded and a network is available,
 * ProfileLoader downloads both, stores them and reloads the drawer. Changing the language restarts
 * the screen so it is rebuilt with the new strings.
 */
package kz.seltevan.univer.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.adapters.NavDrawerAdapter;
import app.data.ResourceManager;
import app.data.UniverPreferences;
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

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    protected ListView drawerList;
    protected NavDrawerAdapter navAdapter;
    /**
     * Filled once by initDrawer with 11 title and icon items, and shared with each new
     * NavDrawerAdapter.
     */
    protected List<Item> navItems = new ArrayList<Item>();
    protected ActionBarDrawerToggle drawerToggle;
    protected DrawerLayout drawerLayout;
    protected ResourceManager translator;
    protected UniverPreferences store;
    /**
     * Set only by the background read in loadStudentData. It stays null when the cached file is
     * missing or does not decode.
     */
    protected Bitmap studentPhoto;
    /**
     * Starts as an empty list and is replaced by the stored full-name list when that list is not
     * empty.
     */
    protected List<String> profileValues = new ArrayList<String>();
    /**
     * Created lazily by getDelegate. Every AppCompat call in this class goes through this one
     * instance.
     */
    private AppCompatDelegate delegate;

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * Creates the delegate on first use with no callback, so any method can call it, even before
     * onCreate has run.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    /**
     * The toolbar set in initDrawer becomes this action bar. It can be null, and the callers shown
     * here check for that.
     */
    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    /**
     * Builds the drawer. It needs the content view to be set already, because it looks views up by
     * id, and it needs translator to be assigned already, because the titles are localized through
     * it.
     */
    private void initDrawer(Activity activity) {
        store = new UniverPreferences(activity);
        AppContainer appContainer = AppContainer.getInstance(activity);
        appContainer.getObjectCache();

        drawerLayout = findViewById(R.id.nav_drawer_layout);
        // The drawer has 11 rows. Titles come from the key array in order, and icons come from the
        // icon array at the same index, with -1 when an icon id is not defined.
        String[] navMenuTitles = new String[11]; // nav drawer title
        String[] navMenuTitleKeys = getResources().getStringArray(R.array.nav_drawer_title_keys);
        for(int i = 0; i < navMenuTitleKeys.length; i++) {
            navMenuTitles[i] = translator.getLocalizedString(navMenuTitleKeys[i]);
        }
        TypedArray navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons); // nav drawer icon
        drawerList = findViewById(R.id.left_drawer);

        for (int i = 0; i < 11; i++) {
            navItems.add(new Item(navMenuTitles[i], navMenuIcons.getResourceId(i, -1)));
        }
        // The TypedArray is recycled once its ids have been copied into the items as plain ints.
        navMenuIcons.recycle();

        // The cached photo and names load asynchronously, and the adapter is attached only when
        // that read finishes.
        loadStudentData();
        // The network fetch is skipped when a photo is already set or when the device reports no
        // connection.
        if (studentPhoto == null && NetworkUtils.isNetworkAvailable(this)) {
            new ProfileLoader().execute();
        }
        drawerLayout.setDrawerShadow(R.drawable.nav_drawer_shadow, Gravity.START);
        // The listener gets this activity both as the screen that starts and finishes other
        // screens and as the intent context.
        drawerList.setOnItemClickListener(new NavItemClickListener(this, activity));
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
        }

        // Opening the drawer shows the app name as the title, and closing it restores the
        // activity's title.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_nav, R.string.close_nav) {
            // Called when a drawer has settled in a completely open state.
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
                }
                // super.onDrawerOpened has moved the indicator to its open state, so offset 0 is
                // pushed back afterwards.
                super.onDrawerSlide(view, 0);
            }

            // Called when a drawer has settled in a completely closed state.
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(activity.getTitle().toString());
                }

            }

            // Every slide passes offset 0 instead of the real offset, so the toggle indicator does
            // not animate while the drawer moves.
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, 0);
            }

        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Reads the cached photo and the stored name list in the background. Then, on the UI thread,
     * it builds a new adapter from navItems, the photo and the names, and attaches it. Each call
     * replaces the previous adapter, and this is how ProfileLoader refreshes the drawer.
     */
    protected void loadStudentData() {
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                // student data
                File file = new File(getFilesDir(),"studentPhoto.png");
                // A missing file throws FileNotFoundException, which is an IOException, so the
                // photo stays as it was until ProfileLoader saves one.
                try (FileInputStream first = new FileInputStream(file);
                     FileInputStream second = new FileInputStream(file)) {
                    // The first stream is used up by a trial decode, so the bitmap that is kept is
                    // decoded again from the second, untouched stream.
                    if (BitmapFactory.decodeStream(first) != null) {
                        studentPhoto = BitmapFactory.decodeStream(second);
                    }
                }
                catch (IOException e) {
                    // load later
                }
                // An empty stored list leaves profileValues unchanged.
                if (store.getFullName().size()>0){
                    profileValues = store.getFullName();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                navAdapter = new NavDrawerAdapter(SettingsActivity.this, navItems, studentPhoto, profileValues);
                drawerList.setAdapter(navAdapter);

            }
        }.execute();
    }

    /**
     * The change is forwarded to the toggle, so its indicator stays in step, and to the delegate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // translator has to be set first because initDrawer reads it.
        translator = AppContainer.getInstance(this).getResourceManager();

        // AppCompat requires installViewFactory and the delegate's onCreate to run before
        // super.onCreate, so that the delegate's view inflation is in place when the content view
        // is set.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        final Activity activity = this;

        // init draw menu
        initDrawer(activity);

        getListView().setBackgroundColor(ContextCompat.getColor(this, R.color.white));

        // activity title
        setTitle(translator.getLocalizedString("settings"));

        // The screen is built in code rather than from XML, and it holds only the language
        // preference.
        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored choice the code ru-RU is assumed, which matches the preference's default.
        String lang = sharedPreferences.getString("pref_lang", "ru-RU");

        // The dialog's entries and entry values are paired by index, so names come from the
        // language map's values and codes from its keys, each in iteration order.
        String[] languageNames = translator.getLanguages(false).values().toArray(new String[translator.getLanguages(false).values().size()]);

        String[] languageCodes = translator.getLanguages(false).keySet().toArray(new String[translator.getLanguages(false).keySet().size()]);

        ListPreference langPref = new ListPreference(this);
        langPref.setKey("pref_lang");
        langPref.setOrder(0);
        langPref.setTitle(translator.getLocalizedString("language"));
        langPref.setDefaultValue("ru-RU");
        // The summary is the name mapped to the stored code. An unknown code gives a null summary.
        langPref.setSummary(translator.getLanguages(false).get(lang)); //show currently selected item as summary
        langPref.setDialogTitle(translator.getLocalizedString("language")); //dialog box title
        langPref.setEntries(languageNames); //dialog box items, will have default highlight whichever is returned by get Default Value
        langPref.setEntryValues(languageCodes); // value which will be passed to shared pref
        langPref.setNegativeButtonText(translator.getLocalizedString("cancel"));

        preferenceScreen.addPreference(langPref);
        setPreferenceScreen(preferenceScreen);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    /**
     * The toggle handles the home button to open or close the drawer. Other items fall through to
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so language changes are heard only while the
        // screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
            drawerToggle.syncState();
            drawerToggle.onDrawerSlide(null, 0);
        }
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // A change to pref_lang starts a fresh SettingsActivity and finishes this one, so onCreate
        // runs again and every localized string is fetched again. Other keys are ignored.
        if (key.equals("pref_lang")) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Titles set through setTitle reach the delegate, which shows them in the toolbar.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    public void setSupportActionBar(Toolbar toolbarWindow) {
        getDelegate().setSupportActionBar(toolbarWindow);
    }

    /**
     * Fetches the student photo and profile in the background. The photo is cached as
     * studentPhoto.png in the files directory, the same file loadStudentData reads, and the parsed
     * profile values are stored through UniverPreferences. Afterwards the drawer is reloaded.
     */
    protected class ProfileLoader extends AsyncTask<Void, Void, Void> {
        String response;
        List<String> values = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... arg0) {
            BitmapLoader loader = new BitmapLoader(SettingsActivity.this);
            Bitmap bitmap = loader.loadBitmapWithRetry("student/photo/", SettingsActivity.this);
            if (bitmap != null) {
                File dest = new File(getFilesDir(), "studentPhoto.png");
                FileOutputStream out;
                try {
                    out = new FileOutputStream(dest);
                    // PNG is lossless, so the quality value 100 has no effect. An IOException
                    // leaves no cached photo.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    // photo is not cached
                }
            }
            BaseApi api = new BaseApi(SettingsActivity.this);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("test", "test");
            // The request goes through requestWithRetry with a count of 2. A null response skips
            // parsing, and nothing is stored.
            response = api.requestWithRetry("student/profile/", 2, params, SettingsActivity.this);
            if (response != null) {
                JSONObject res;
                JSONArray profile;
                try {
                    res = new JSONObject(response);
                    Object code = res.opt("code");

                    // A response with no code, or with code 0 in its string form, is accepted. Any
                    // other code skips parsing.
                    if (code == null || res.get("code").toString().equals("0")) {
                        // The profile is the second element of the data array. That element is
                        // itself an array, and its first three objects are read.
                        profile = ((JSONArray) res.get("data")).getJSONArray(1);
                        Iterator<String> iter;
                        String key, value, profileValue;
                        int valueSubstringIndex;
                        // Fewer than three objects raises JSONException, which stops parsing
                        // before anything is saved.
                        for (int j = 0; j < 3; j++) {
                            iter = profile.getJSONObject(j).keys();
                            while (iter.hasNext()) {
                                key = iter.next();
                                value = profile.getJSONObject(j).getString(key);
                                valueSubstringIndex = value.indexOf(":");
                                // Each value keeps what follows its first colon, so "Group: A1"
                                // gives " A1", space included. A value with no colon gets indexOf
                                // -1 and is kept whole.
                                profileValue = value.substring(valueSubstringIndex + 1); // ФИО: profileValue
                                values.add(profileValue);
                            }
                        }
                        //saving  to prefs
                        if (values.size() > 0) {
                            UniverPreferences preferences = new UniverPreferences(SettingsActivity.this);
                            preferences.setFullName(values);
                        }
                    }
                } catch (JSONException e) {
                    // malformed profile response is ignored
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Reloading from the file and preferences just written rebuilds the drawer adapter
            // with the new photo and names.
            loadStudentData();
        }
    }

}
