/*
 * Entry screen. When the stored univer value is longer than two characters, it wipes the default
 * shared preferences and, if a user is signed in, starts the SplashLogoutTask chain that ends on
 * the login screen. In every case it then starts SplashProfileLoader. That loader downloads and
 * caches the student photo and profile values the same way the settings screen does, and when it
 * is done it asks the resource manager to load its data with this activity.
 */
package kz.seltevan.univer.android.activities;

import android.accounts.Account;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import app.data.UniverPreferences;
import app.net.api.BaseApi;
import app.net.api.BitmapLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kz.seltevan.univer.android.accounts.UserSessionManager;
import kz.seltevan.univer.android.app.AppContainer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        UniverPreferences preferences = new UniverPreferences(this);
        String univer = preferences.getUniver();

        // Only a value of three or more characters triggers the reset: "ab" does nothing, while
        // "abc" clears the preferences and logs out.
        if (univer.length() > 2) {
            // clear user's preferences
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(SplashActivity.this);

            SharedPreferences.Editor editor = sharedPref.edit();
            // clear removes every key of the default preferences, pref_lang included, and apply
            // writes the change asynchronously.
            editor.clear();
            editor.apply();

            // logout
            UserSessionManager userSession = AppContainer.getInstance(this).getSessionManager();
            String currentUserPublicId = userSession.getCurrentUser();
            // Without a current user only the preferences are cleared, and no logout request is
            // sent.
            if (currentUserPublicId != null) {
                Account account = new Account(currentUserPublicId, "kz.seltevan.univer.android.accounts");
                Intent intent = new Intent(this, LoginActivity.class);
                // The task stores this activity as the request context and as the host that starts
                // the login intent and finishes.
                new SplashLogoutTask(SplashActivity.this, this, userSession, account, intent).execute();
            }
        }
        // Runs whether or not the reset branch was taken.
        new SplashProfileLoader().execute();
    }


    /**
     * Uses the same fetch and parse as SettingsActivity.ProfileLoader; only the final step
     * differs.
     */
    protected class SplashProfileLoader extends AsyncTask<Void, Void, Void> {
        String response;
        List<String> values = new ArrayList<>();
        @Override
        protected Void doInBackground(Void... arg0) {
            BitmapLoader loader = new BitmapLoader(SplashActivity.this);
            Bitmap bitmap = loader.loadBitmapWithRetry("student/photo/", SplashActivity.this);
            // A null bitmap means nothing is written, and any earlier cached file stays in place.
            if (bitmap != null){
                File dest = new File(getFilesDir(),"studentPhoto.png");
                FileOutputStream out;
                try {
                    out = new FileOutputStream(dest);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                }
                catch (IOException e) {
                    // photo is not cached
                }
            }
            BaseApi api = new BaseApi(SplashActivity.this);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("test", "test");
            response = api.requestWithRetry("student/profile/", 2, params, SplashActivity.this);
            // A null response skips parsing and leaves the stored names as they were.
            if (response != null) {
                JSONObject res;
                JSONArray profile;
                try {
                    res = new JSONObject(response);
                    Object code = res.opt("code");

                    // Accepted when code is absent or equals 0 in string form, so both 0 and "0"
                    // pass.
                    if (code == null || res.get("code").toString().equals("0")) {
                        profile = ((JSONArray) res.get("data")).getJSONArray(1);
                        Iterator<String> iter;
                        String key, value, profileValue;
                        int valueSubstringIndex;
                        // Reads the first three objects of the second data element. A missing
                        // object throws JSONException, and nothing is saved.
                        for(int j=0; j<3;j++){
                            iter = profile.getJSONObject(j).keys();
                            while (iter.hasNext()){
                                key = iter.next();
                                value = profile.getJSONObject(j).getString(key);
                                valueSubstringIndex = value.indexOf(":");
                                // The text after the first colon is kept, leading space included.
                                // With no colon the whole value is kept, because indexOf returns
                                // -1.
                                profileValue = value.substring(valueSubstringIndex + 1); // ФИО: profileValue
                                values.add(profileValue);
                            }
                        }
                        //saving  to prefs
                        if (values.size()>0 ) {
                            UniverPreferences preferences = new UniverPreferences(SplashActivity.this);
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
            // Runs once the background work ends, even when neither the photo nor the profile was
            // available.
            AppContainer.getInstance(SplashActivity.this).getResourceManager().loadData(SplashActivity.this);
        }
    }

}
