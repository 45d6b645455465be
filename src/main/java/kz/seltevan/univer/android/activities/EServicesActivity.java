/*
 * Shows the ssc/userServiceList/ page of the server in an embedded AdvancedWebView using the
 * cookies held in CookieStore, and hands file downloads to the system DownloadManager.
 * LoadServicesTask first calls the semesterInfo endpoint, gets the base URL from BaseApi, copies
 * each stored cookie into the WebView's CookieManager for that URL, and posts the page load to the
 * UI thread. As the web view's listener, the activity hides the progress layout in onPageFinished
 * and checks that the download provider is enabled before enqueuing. Results, back presses and the
 * pause, resume and destroy events are passed on to the web view.
 */
package kz.seltevan.univer.android.activities;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import im.delight.android.webview.AdvancedWebView;

import java.util.HashMap;

import kz.seltevan.univer.android.R;
import kz.seltevan.univer.android.app.AppContainer;
import app.data.ErrorMessenger;
import app.net.api.BaseApi;
import app.net.api.CookieStore;

public class EServicesActivity extends NavDrawerActivity implements AdvancedWebView.Listener {

    private AdvancedWebView webView;
    private LinearLayout progressLayout;

    @Override
    protected void onSemestersLoaded() {}

    /**
     * Creates the activity and the drawer navigation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(localizer.getLocalizedString("e_services"));
        setContentView(R.layout.activity_e_services);
        setupDrawer(this);

        progressLayout = findViewById(R.id.progress_layout);
        webView = findViewById(R.id.main);
        // Registers this activity for the page and download callbacks below.
        webView.setListener(this, this);
        // Blocks HTTP subresources on HTTPS pages.
        webView.setMixedContentAllowed(false);
        new LoadServicesTask().execute();
    }

    private class LoadServicesTask extends AsyncTask<String, Void, Void> {
        String pageUrl;

        @Override
        protected Void doInBackground(String... params) {
            {
                // Runs on the background thread because BaseApi performs network calls.
                BaseApi apiClient = new BaseApi(EServicesActivity.this);
                HashMap<String, String> requestParams = new HashMap<>();
                requestParams.put("test", "test");
                // The reply is not used; this call is made before the base URL is fetched and the
                // cookies are read from CookieStore.
                apiClient.requestWithRetry("student/semesterInfo/", 2, requestParams, EServicesActivity.this);
                pageUrl = apiClient.fetchUniver();
                CookieManager manager = CookieManager.getInstance();
                manager.setAcceptCookie(true);
                // Old WebView cookies are cleared so that only the store's current cookies go with
                // the page.
                manager.removeAllCookie();
                CookieStore store = new CookieStore(EServicesActivity.this);
                // Each stored cookie string is set for the base URL.
                for(String cookie : store.getCookies())
                    manager.setCookie(pageUrl, cookie);
                final String lang = PreferenceManager.getDefaultSharedPreferences(EServicesActivity.this).getString("pref_lang", "ru-RU");
                // loadUrl must run on the UI thread, so it is posted to the view.
                webView.post(new Runnable() {

                    @Override
                    public void run() {
                        // The page language follows the pref_lang setting, defaulting to ru-RU.
                        webView.loadUrl(pageUrl + "ssc/userServiceList/?culture=" + lang);
                    }
                });
            }
            // fetchUniver leaves pageUrl null when the server cannot be reached, and onPostExecute turns that into the
            // no-connection toast.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // On success the progress layout stays visible until onPageFinished hides it.
            if(pageUrl == null) {
                new ErrorMessenger(EServicesActivity.this).showToast("NoConnectionError");
                progressLayout.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The positive button runs the caller's listener, and the localized cancel button only
     * dismisses the dialog.
     */
    private void showAlert(String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, onClickListener);
        builder.setNegativeButton(AppContainer.getInstance(this).getResourceManager().getLocalizedString("cancel"), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onExternalPageRequest(String url) {
    }

    @Override
    public void onPageFinished(String url) {
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDownloadRequested(String url, String fileName, String mimeType, long contentLength, String contentDisposition, String userAgent) {
        // Any disabled state of the system download provider leads to a dialog pointing to its
        // settings instead of a download.
        int downloadsAppEnabledSetting = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        if(downloadsAppEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || downloadsAppEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || downloadsAppEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
            showAlert(AppContainer.getInstance(this).getResourceManager().getLocalizedString("download_manager_needed"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Opens the provider's app details page; if no activity handles that, the
                        // general applications list is opened instead.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.android.providers.downloads"));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        startActivity(intent);
                    }
                }
            });
        }
        else {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file is saved in the public Downloads folder under the name the page supplied.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager downloadManager = (DownloadManager) EServicesActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
            try {
                try {
                    // The store adds its cookies to the request before it is enqueued.
                    AppContainer.getInstance(this).getCookieStore().addCookiesToRequest(request);
                    downloadManager.enqueue(request);
                } catch (SecurityException e) {
                    // On SecurityException the request is enqueued again with plain
                    // VISIBILITY_VISIBLE notification.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                    downloadManager.enqueue(request);
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from either enqueue opens the provider's settings as
                // a new task; failures there are ignored.
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:com.android.providers.downloads"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            // Results go to the web view; any exception shows a fixed, non-localized toast.
            webView.onActivityResult(requestCode, resultCode, intent);
        }
        catch(Exception e) {
            Toast.makeText(this, "Произошла ошибка при загрузке файла.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // AdvancedWebView.onBackPressed returns false after going back in its own history, so the
        // activity closes only when there is no earlier page.
        if(!webView.onBackPressed())
            return;
        super.onBackPressed();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        // The web view is paused before the activity's own onPause and resumed after its onResume.
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before the activity finishes its own teardown.
        webView.onDestroy();
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }
}
