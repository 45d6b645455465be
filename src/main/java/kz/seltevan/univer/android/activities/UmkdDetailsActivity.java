/*
 * Shows the files of one subject grouped by teacher in a tabbed ViewPager, and downloads a chosen
 * file through the system DownloadManager. The subject, year, semester and base URL arrive as
 * intent extras. onCreate starts FetchFilesTask, and onResume starts it again on every later
 * resume. The task posts to "student/umkdFull/" and stores teacher names and per-teacher file
 * lists in umkdModel. It also sets the notRegistered/noFiles flags, which onPostExecute turns into
 * either the pager or the empty screen. A download needs fileGroup and fileName set through the
 * public setters before permission request code 0 is answered, because onRequestPermissionsResult
 * builds the URL and file name from them.
 */
package kz.seltevan.univer.android.activities;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.viewpager.widget.ViewPager;

import kz.seltevan.univer.android.R;
import app.adapters.TeacherPagerAdapter;
import app.data.ErrorMessenger;
import app.core.shared.data.model.ContactDetails;
import app.core.shared.data.model.ParcelableGroup;
import app.net.api.BaseApi;
import kz.seltevan.univer.android.app.AppContainer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kz.seltevan.univer.android.view.SlidingTabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UmkdDetailsActivity extends NavDrawerActivity {

    private ParcelableGroup umkdModel;
    private ViewPager viewPager;
    private BaseApi apiClient;
    private LinearLayout progressLayout, emptyScreen;
    private String univer,subjectId, year, semesterNumber, fileGroup, fileName;
    /**
     * notRegistered and noFiles are written by the background task and read in onPostExecute and
     * onSaveInstanceState; resumedOnce gates refetching in onResume.
     */
    private boolean loading, resumedOnce, notRegistered, noFiles;
    /**
     * Page index captured before a refetch so the rebuilt pager opens on the same teacher tab.
     */
    private int currentPage;

    @Override
    public void onSemestersLoaded(){
    }

    @Override
    protected void setupDrawer(Activity activity) {
        super.setupDrawer(activity);
        // The custom toggle shows the arrow-back icon as the home indicator and enables the drawer
        // indicator only while the drawer is open.
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, R.string.open_nav, R.string.close_nav) {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Passing 0 instead of the real offset keeps the toggle's icon in its closed state
                // while the drawer slides.
                super.onDrawerSlide(drawerView, 0);
            }

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                setDrawerIndicatorEnabled(true);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                    getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
                }
                super.onDrawerSlide(view, 0);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Turning the indicator off on close brings back the up arrow, and the activity
                // title replaces the app name shown while open.
                setDrawerIndicatorEnabled(false);
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(getTitle().toString());
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.setDrawerIndicatorEnabled(false);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(localizer.getLocalizedString("files"));
        setContentView(R.layout.activity_umkd_details);

        setupDrawer(this);

        viewPager = findViewById(R.id.viewpager);
        progressLayout = findViewById(R.id.progress_layout);
        emptyScreen = findViewById(R.id.empty_screen);
        ((TextView)emptyScreen.getChildAt(0)).setText(localizer.getLocalizedString("files_not_uploaded"));

        umkdModel = getIntent().getParcelableExtra("UmkdModel");
        year = getIntent().getStringExtra("year");
        semesterNumber = getIntent().getStringExtra("semesterNumber");
        univer = getIntent().getStringExtra("univer");
        // The model's title holds the subject id that UmkdActivity copied from the "id" field.
        subjectId = umkdModel.getTitle();
        apiClient = new BaseApi(this);

        // Only a fresh start fetches here; on recreation the saved flags and pager state are
        // reused, and the empty screen is shown if either flag was set.
        if (savedInstanceState == null) {
            setLoading(true);
            progressLayout.setVisibility(View.VISIBLE);

            new FetchFilesTask().execute(subjectId, year, semesterNumber);
        }
        else {
            setLoading(false);
            notRegistered = savedInstanceState.getBoolean("isNotReged");
            noFiles = savedInstanceState.getBoolean("noFiles");
            if (notRegistered || noFiles)
                emptyScreen.setVisibility(View.VISIBLE);
            setupViewPager(savedInstanceState);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 is the only one handled; a denied permission or an empty result does
        // nothing.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Create request for android download manager
                DownloadManager downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);

                // With univer U, fileGroup G, title 7, year Y and semester 2 this gives U +
                // "student/umkd/get/G/7/Y/2/", so univer must end with a slash itself.
                String url = univer+"student/umkd/get/"+fileGroup+"/"+umkdModel.getTitle()+"/"+year+"/"+semesterNumber+"/";
                Uri downloadUri = Uri.parse(url);
                //Downloading...
                download:
                {
                    PackageManager packageManager = getPackageManager();
                    int enableSetting = packageManager.getApplicationEnabledSetting("com.android.providers.downloads");
                    // If the system download provider is disabled in any of these three states, a
                    // dialog is shown and the labelled break skips the enqueue.
                    if (enableSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || enableSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED || enableSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                        showDialog(AppContainer.getInstance(this).getResourceManager().getLocalizedString("download_manager_needed"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the provider's app-details page; if no activity handles
                                // that, it falls back to the general application list.
                                try {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + "com.android.providers.downloads"));
                                    startActivity(intent);
                                }
                                catch (ActivityNotFoundException anf) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                    startActivity(intent);
                                }
                            }
                        });

                        break download;
                    }
                    Toast.makeText(this, localizer.getLocalizedString("downloading") + "...", Toast.LENGTH_SHORT).show();
                    DownloadManager.Request request = new DownloadManager.Request(downloadUri);

                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                    // The extension is the text after the last dot: "notes.pdf" gives "pdf"; a
                    // name with no dot gives the whole name, and an unknown extension makes
                    // getMimeTypeFromExtension return null.
                    String fileType = fileName.substring(fileName.lastIndexOf(".")+1);
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String type = mime.getMimeTypeFromExtension(fileType);
                    request.setMimeType(type);

                    //Restrict the types of networks and disallow roaming for this download.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                            .setAllowedOverRoaming(false);
                    //Set the title of this download, to be displayed in notifications (if enabled).
                    request.setTitle(fileName);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // keep the notification visible after the download completes
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    } else {
                        //target API level is less than 11, so show notification in user pulldrag notification bar
                        request.setShowRunningNotification(true);
                    }

                    // DownloadManager performs the request itself rather than through apiClient,
                    // so cookies from the app's store are attached to the request here.
                    AppContainer.getInstance(UmkdDetailsActivity.this).getCookieStore().addCookiesToRequest(request);

                    //Enqueue the download
                    downloadManager.enqueue(request);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Re-enables the drawer indicator when the drawer was open at save time, matching what
        // onDrawerOpened would have set.
        if(savedInstanceState.getBoolean("isDrawerOpen"))
            drawerToggle.setDrawerIndicatorEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume follows onCreate, which already fetched or restored, so only later
        // resumes, such as returning from another screen, refetch.
        if (resumedOnce) {
            setLoading(true);
            currentPage = viewPager.getCurrentItem();
            progressLayout.setVisibility(View.VISIBLE);
            new FetchFilesTask().execute(subjectId, year, semesterNumber);
        }
        resumedOnce = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The pager state saved here is applied in setupViewPager after currentPage, so it
        // overrides that page on recreation.
        if (viewPager != null)
            outState.putParcelable("viewPager",viewPager.onSaveInstanceState());

        outState.putBoolean("isNotReged", notRegistered);
        outState.putBoolean("noFiles", noFiles);
        outState.putBoolean("isDrawerOpen", drawerLayout.isDrawerOpen(GravityCompat.START));
        super.onSaveInstanceState(outState);
    }

    /**
     * The flag is set true when a fetch starts and false only on the restore path in onCreate.
     */
    public boolean isLoading() {
        return loading;
    }

    public String getYear() {
        return year;
    }

    public String getSemesterNumber() {
        return semesterNumber;
    }

    public ParcelableGroup getUmkdModel() {
        return umkdModel;
    }

    public String getUniver() {
        return univer;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setFileGroup(String fileGroup) {
        this.fileGroup = fileGroup;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    private class FetchFilesTask extends AsyncTask<String, Void, Void> {
        String response;

        @Override
        protected Void doInBackground(String... params) {
            // Requires three arguments in order: subject id, year, semester.
            LinkedHashMap<String, String> postParams = new LinkedHashMap<>();
            postParams.put("subjectId", params[0]);
            postParams.put("year", params[1]);
            postParams.put("semester", params[2]);

            response = apiClient.requestWithRetry("student/umkdFull/", 2, postParams, UmkdDetailsActivity.this);
            // A refetch starts from a clean state.
            notRegistered = noFiles = false;
            if (response != null) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // parse only when the response code is missing or "0"
                    if (responseObject.opt("code") == null || responseObject.get("code").toString().equals("0")) {
                        // Here, unlike UmkdActivity, a non-zero response code nulls the response
                        // and ends in the connection toast.
                        JSONArray globalFilesArray = (JSONArray) responseObject.get("data");
                        // data is an array of arrays, one per teacher, with the first element a
                        // header object; an empty first array means no files, and a header with
                        // "notReged" means the student is not registered.
                        if (globalFilesArray.getJSONArray(0).length() > 0) {
                            if (globalFilesArray.getJSONArray(0).getJSONObject(0).has("notReged"))
                                notRegistered = true;
                            else {
                                List<String> tags = new ArrayList<>();
                                LinkedHashMap<String, ArrayList<ContactDetails>> entries = new LinkedHashMap<>();

                                // Example: [[{teacher:"A"},{f1},{f2}],[{teacher:"B"}]] gives tags
                                // [A, B], with A mapped to two files and B to none.
                                for (int i = 0; i < globalFilesArray.length(); i++) {
                                    JSONArray teacherFilesArray = globalFilesArray.getJSONArray(i);
                                    JSONObject teacherData = teacherFilesArray.getJSONObject(0);
                                    tags.add(teacherData.getString("teacher"));
                                    ArrayList<ContactDetails> fileLists = new ArrayList<>();
                                    // Starting at 1 skips the header object at index 0.
                                    for (int j = 1; j < teacherFilesArray.length(); j++) {
                                        ContactDetails detail = new ContactDetails();
                                        JSONObject currentObject = teacherFilesArray.getJSONObject(j);
                                        // File fields are stored in ContactDetails slots:
                                        // itemId→name, fname→kind, description→code, type→city,
                                        // lang→region, size→zip, date→phone, count→email.
                                        detail.setName(currentObject.getString("itemId"));
                                        detail.setKind(currentObject.getString("fname"));
                                        detail.setCode(currentObject.getString("description"));
                                        detail.setCity(currentObject.getString("type"));
                                        detail.setRegion(currentObject.getString("lang"));
                                        detail.setZip(currentObject.getString("size"));
                                        detail.setPhone(currentObject.getString("date"));
                                        detail.setEmail(currentObject.getString("count"));
                                        fileLists.add(detail);
                                    }
                                    // A repeated teacher name is listed twice in tags, but the map
                                    // keeps one entry, holding the last list, at the first
                                    // position.
                                    entries.put(teacherData.getString("teacher"), fileLists);
                                }

                                // umkdModel is changed in place; setupViewPager reads its tags to
                                // build the tabs.
                                umkdModel.setTags(tags);
                                umkdModel.setEntries(entries);
                            }
                        } else
                            noFiles = true;
                    } else
                        response = null;

                } catch (JSONException jex) {
                    response = null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (response != null) {
                // The pager is built only when neither flag is set; for noFiles the
                // "files_not_uploaded" text from onCreate remains, while notRegistered replaces
                // it.
                if (!notRegistered && !noFiles)
                    setupViewPager(null);
                else if (notRegistered) {
                    ((TextView) emptyScreen.findViewById(R.id.text)).setText(localizer.getLocalizedString("you_not_registered"));
                }
                emptyScreen.setVisibility(notRegistered || noFiles ? View.VISIBLE : View.GONE);
            } else
                new ErrorMessenger(UmkdDetailsActivity.this).showToast("NoConnectionError");

            progressLayout.setVisibility(View.GONE);
        }
    }

    private void setupViewPager(Bundle savedInstanceState) {
        // One tab per entry in the model's tags, in the order the server returned teachers.
        TeacherPagerAdapter adapter = new TeacherPagerAdapter(this, getSupportFragmentManager(), umkdModel.getTags());
        try {
            viewPager.setAdapter(adapter);
            // currentPage is 0 until onResume captures the page before a refetch.
            viewPager.setCurrentItem(currentPage);
            if(savedInstanceState != null && savedInstanceState.getParcelable("viewPager") != null)
                viewPager.onRestoreInstanceState(savedInstanceState.getParcelable("viewPager"));
            SlidingTabLayout slidingLayout = findViewById(R.id.sliding_tabs);
            slidingLayout.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.dark_blue));
            slidingLayout.setDividerColors(ContextCompat.getColor(this, R.color.light_gray));
            slidingLayout.setViewPager(viewPager);
            slidingLayout.setAdapterType("Umkd");
        }
        catch(IllegalStateException ise){}
    }
    /**
     * The positive button runs the given listener; the negative button has no listener, so it only
     * dismisses the dialog.
     */
    private void showDialog(String msg, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok,listener);
        builder.setNegativeButton(AppContainer.getInstance(this).getResourceManager().getLocalizedString("cancel"), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
