/*
 * Shows the student's profile: name, photo and a list of label/value rows that a divider splits
 * into a first section and a second section. On a fresh start the photo is downloaded when the
 * network is up and otherwise read from a PNG in app storage. The profile is downloaded when
 * online, or when no saved rows exist for the current language; otherwise it is read from a
 * per-language serialized file. On recreation the bitmap, name, rows and divider position come
 * back from the Bundle. The two background tasks share the progress, info and list views and the
 * hasError flag, and add rows into profileData, the map given to the adapter.
 */
package kz.seltevan.univer.android.activities;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.ProfileAdapter;
import app.data.ErrorMessenger;
import app.net.api.BaseApi;
import app.net.api.BitmapLoader;
import app.net.api.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;

import kz.seltevan.univer.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Данный класс предназначен для отображения информации о студенте
 */

public class ProfileActivity extends NavDrawerActivity {

    private ProfileAdapter adapter;
    private String studentName;
    /**
     * Set to true by either task when its load yields nothing; nothing in this class sets it back
     * to false, so every later onPostExecute of either task hides all three views.
     */
    private boolean hasError;
    private LinearLayout studentInfoLayout;
    private LinearLayout progressLayout;
    private Bitmap photo;
    /**
     * Row index to a {label, value} pair; keys run from 0 upward in parse order across both
     * sections.
     */
    private HashMap<Integer, String[]> profileData = new HashMap<>();
    private BaseApi apiClient;
    /**
     * Divider index for the adapter, one past the row count of the first section; 0 means no
     * profile has been loaded yet.
     */
    private int headerPosition = 0;
    private ListView profileList;
    private TextView studentNameView;
    private ImageView photoView;


    @Override
    protected void onSemestersLoaded() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(localizer.getLocalizedString("profile")); //настройка заголовка в панели


        setContentView(R.layout.activity_profile);//настройка основного слоя документа и его преремнных

        setupDrawer(this); //настройка выпадающего меню


        progressLayout = findViewById(R.id.progress_layout);
        studentInfoLayout = findViewById(R.id.student_info);
        TextView student = findViewById(R.id.student);
        student.setText(localizer.getLocalizedString("student"));

        studentNameView = findViewById(R.id.student_name);
        photoView = findViewById(R.id.photo);
        photoView.setContentDescription(localizer.getLocalizedString("student_photo"));

        profileList = findViewById(R.id.list_profile);

        apiClient = new BaseApi(this);
/*----------------------------------------------------------------------------------------
* При первом запуске проверяется наличие сети и запускается загрузка фотографии и профиля
* в AsyncTask'ах.
* Если при первом запуске отсутствует интернет соединение ,проверяется наличие ранее загруженных
данных в profile
----------------------------------------------------------------------------------------*/
        if (savedInstanceState == null) {

            if (NetworkUtils.isNetworkAvailable(this)) {
                new PhotoLoadTask(photoView).execute("student/photo/");
            } else {
                // If there is no connection, set photo from saved photo
                loadPhoto();
            }

            // The adapter starts over the empty map so the list is attached before any rows
            // arrive; later loads fill the map and notify it.
            adapter = new ProfileAdapter(this, profileData, 0);
            profileList.setAdapter(adapter);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The language chooses which saved profile file is read and written, so each language
            // keeps its own cached copy.
            String language = prefs.getString("pref_lang", "ru-RU");

            // Online, the profile is always refetched; offline, the task still runs when the saved
            // file for this language has no rows, since there is nothing cached to show.
            if (NetworkUtils.isNetworkAvailable(this) || loadSavedProfile(language).size() == 0) {
                new ProfileLoadTask().execute();
            } else {
                showProfile();
            }
        } else {
            // A photo saved in the Bundle is reused; otherwise the photo is fetched or read from
            // disk as on a fresh start.
            if (savedInstanceState.getParcelable("photo") == null) {
                if (NetworkUtils.isNetworkAvailable(this)) {
                    new PhotoLoadTask(photoView).execute("student/photo/");
                } else {
                    // If there is no connection, set photo from saved photo
                    loadPhoto();
                }
            } else {
                photo = savedInstanceState.getParcelable("photo");
                photoView.setImageBitmap(photo);
            }
            // "student" is only written when a name, rows and a positive headerPosition all exist,
            // so its presence means the whole profile can be restored without a load.
            if (savedInstanceState.getString("student") != null) {
                studentName = savedInstanceState.getString("student");
                studentNameView.setText(studentName);
                profileData = (HashMap<Integer, String[]>) savedInstanceState.getSerializable("profile");
                headerPosition = savedInstanceState.getInt("headerPosition");
                adapter = new ProfileAdapter(this, profileData, headerPosition);
                profileList.setAdapter(adapter);

            } else {
                adapter = new ProfileAdapter(this, profileData, 0);
                profileList.setAdapter(adapter);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String language = prefs.getString("pref_lang", "ru-RU");

                if (NetworkUtils.isNetworkAvailable(this) || loadSavedProfile(language).size() == 0) {
                    new ProfileLoadTask().execute();
                } else {
                    showProfile();
                }
            }
        }
    }

    /*---------------------------------------------------------------------
     * Сохранение фотографии и данных профиля студента.
     *---------------------------------------------------------------------*/
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (photo != null) {
            outState.putParcelable("photo", photo);
        }
        // A half-loaded profile is not saved, so a recreation during loading takes the else branch
        // above and loads again.
        if (studentName != null && profileData.size() > 0 && headerPosition > 0) {
            outState.putString("student", studentName);
            outState.putSerializable("profile", profileData);
            outState.putInt("headerPosition", headerPosition);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Fetches and parses the profile off the UI thread. A null response marks failure, both when
     * nothing came back and when the JSON could not be parsed.
     */
    private class ProfileLoadTask extends AsyncTask<String, Void, Void> {

        String response;
        /** Filled off the UI thread; onPostExecute puts it in the map the adapter shows. */
        HashMap<Integer, String[]> loaded = new HashMap<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
            studentInfoLayout.setVisibility(View.VISIBLE);
            profileList.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... params) {

            HashMap<String, String> paramMap = new HashMap<>();
            paramMap.put("test", "test");

            response = apiClient.requestWithRetry("student/profile/", 2, paramMap, ProfileActivity.this);
            JSONObject jObj;
			JSONArray personInfo;
			JSONArray personFatherInfo;	
			Iterator<String> keys;
           if (response != null) {
               try {
                    jObj = new JSONObject(response);
                    // Entries are parsed only when the response code is missing or "0". Any other
                    // code leaves profileData unchanged and saves nothing.
                    if (jObj.opt("code") == null || jObj.get("code").toString().equals("0")) {
                        // "data" holds two arrays: the first starts with an object carrying the
                        // student name and then the first-section entries, the second holds the
                        // second-section entries.
                        JSONArray mainJSONArray = (JSONArray) jObj.get("data");
                        personInfo = mainJSONArray.getJSONArray(0);
                        personFatherInfo = mainJSONArray.getJSONArray(1);

                        int position = 0;
                        for (int i = 0; i < personInfo.length(); i++) {
                            // Element 0 gives only the name, which is also put in storage so
                            // showProfile can read it offline.
                            if (i == 0) {
                                studentName = personInfo.getJSONObject(i).getString("student");
                                storage.setStudent(studentName);
                            } else {
                                keys = personInfo.getJSONObject(i).keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();

                                    String fullValue = personInfo.getJSONObject(i).getString(key);
                                    // Empty values in the first section are skipped without using
                                    // up a position, so they leave no gap in the keys.
                                    if (!fullValue.equals("")) {
                                        try {
                                            // The split happens at the first colon: "Room:B 12:30"
                                            // becomes "Room" and "B 12:30". With no colon, indexOf
                                            // returns -1 and substring(0, -1) throws, so the row
                                            // becomes two empty strings but still takes a
                                            // position.
                                            String property = fullValue.substring(0, fullValue.indexOf(":"));
                                            String value = fullValue.substring(fullValue.indexOf(":") + 1);
                                            String[] values = {
                                                    property,
                                                    value,
                                            };
                                            loaded.put(position, values);
                                        } catch (StringIndexOutOfBoundsException e) {
                                            String[] values = {
                                                    "",
                                                    "",
                                            };
                                            loaded.put(position, values);
                                        }
                                        position++;
                                    }
                                }
                            }
                        }

                        // Example: four first-section rows use keys 0 to 3 and leave position at
                        // 4, so headerPosition is 5. Second-section rows then continue from key 4.
                        headerPosition = position + 1;
                        storage.setHeaderPosition(headerPosition);

                        for (int i = 0; i < personFatherInfo.length(); i++) {
                            keys = personFatherInfo.getJSONObject(i).keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String fullValue = personFatherInfo.getJSONObject(i).getString(key);
                                // Unlike the first section, empty values are not skipped here. An
                                // empty string has no colon, so it becomes an empty row.
                                try {
                                    String property = fullValue.substring(0, fullValue.indexOf(":"));
                                    String value = fullValue.substring(fullValue.indexOf(":") + 1);
                                    String[] values = {
                                            property,
                                            value
                                    };
                                    loaded.put(position, values);
                                } catch (StringIndexOutOfBoundsException e) {
                                    String[] values = {
                                            "",
                                            "",
                                    };
                                    loaded.put(position, values);
                                }
                                position++;
                            }
                        }

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProfileActivity.this);
                        String language = prefs.getString("pref_lang", "ru-RU");
                        // Only a response with a missing or "0" code is saved, which replaces the
                        // cached copy for this language.
                        saveProfile(loaded, language);
                    }
                } catch (JSONException e) {
                    // Any JSON error is reported like a missing response. Partly filled rows in
                    // loaded are then never shown, because onPostExecute checks response first.
                    response = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The progress view is hidden by whichever task finishes second: here if the photo is
            // already set, and in PhotoLoadTask if rows already exist.
            if (photo != null) {
                progressLayout.setVisibility(View.GONE);
            }

            if (response != null) {
                studentNameView.setText(studentName);
                // putAll merges into the shared map, so rows with the same index are overwritten
                // and nothing is cleared first.
                profileData.putAll(loaded);
                adapter.setDividerPosition(headerPosition);
                adapter.notifyDataSetChanged();

            } else {
                new ErrorMessenger(ProfileActivity.this).showToast("NoConnectionError");
                hasError = true;
            }

            if (hasError) {
                progressLayout.setVisibility(View.GONE);
                studentInfoLayout.setVisibility(View.GONE);
                profileList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Offline path: the name and divider come from storage, the rows from the language file, and
     * the photo from the saved PNG.
     */
    private void showProfile() {
        progressLayout.setVisibility(View.VISIBLE);
        studentInfoLayout.setVisibility(View.VISIBLE);
        profileList.setVisibility(View.VISIBLE);

        studentName = storage.getStudent();
        headerPosition = storage.getHeaderPosition();
        adapter.setDividerPosition(headerPosition);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String language = prefs.getString("pref_lang", "ru-RU");

        profileData.putAll(loadSavedProfile(language));
        adapter.notifyDataSetChanged();

        loadPhoto();
        studentNameView.setText(studentName);

        progressLayout.setVisibility(View.GONE);
    }

/*-----------------------------------------------------------------------
 * Сохранение данных профиля студента в файл.
 *
 *-----------------------------------------------------------------------*/
    private void saveProfile(HashMap<Integer, String[]> profileData, String language) {
        // The name given to openFileOutput resolves inside getFilesDir, so this is the same file
        // that loadSavedProfile checks. It is first opened without append to empty it, then
        // rewritten as one serialized map. IO errors are ignored.
        String fileName = "profile_" + language;
        String filePath = getFilesDir().getPath() + "/" + fileName;
        File file = new File(filePath);
        try {
            FileOutputStream fos = new FileOutputStream(file, false);
            fos.close();
            FileOutputStream fileOut = openFileOutput(fileName, MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fileOut);
            os.writeObject(profileData);
            os.close();
            fileOut.close();
        } catch (IOException e) {
        }
    }

    /**
     * Returns an empty map when the file is missing or cannot be read. Callers treat size 0 as "no
     * saved profile".
     */
    private HashMap<Integer, String[]> loadSavedProfile(String language) {
        FileInputStream fileStream;
        ObjectInputStream is;

        String fileName = "profile_" + language;
        HashMap<Integer, String[]> profile = new HashMap<>();

        File file = new File(getFilesDir().getPath() + "/" + fileName);
        if (file.exists()) {
            try {
                fileStream = openFileInput(fileName);
                is = new ObjectInputStream(fileStream);
                profile = (HashMap<Integer, String[]>) is.readObject();
                is.close();
                fileStream.close();
            } catch (IOException | ClassNotFoundException e) {
            }
        }
        return profile;
    }


/*-----------------------------------------------------------------------
 * Класс для загрузки и получения фотографии студента
 *
 *-----------------------------------------------------------------------*/
    private class PhotoLoadTask extends AsyncTask<String, Void, Bitmap> {

        ImageView imageView;

        public PhotoLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
            studentInfoLayout.setVisibility(View.VISIBLE);
            profileList.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            String url = params[0];
            BitmapLoader bitmapLoader = new BitmapLoader(ProfileActivity.this);
            // The field is set as well as returned, so onSaveInstanceState and ProfileLoadTask see
            // the downloaded photo; it is null when the download fails.
            photo = bitmapLoader.loadBitmapWithRetry(url, ProfileActivity.this);

            if (photo != null) {
                // The same file name is read by loadPhoto, which makes the last downloaded photo
                // the offline fallback.
                File file = new File(getFilesDir(), "studentPhoto.png");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                    /*Сохранение фотографии на устройстве*/
                    out.flush();
                    out.close();
                } catch (IOException e) {
                }
            }
            return photo;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The progress view is hidden only if the profile rows have already arrived; otherwise
            // ProfileLoadTask hides it.
            if (profileData.size() > 0) {
                progressLayout.setVisibility(View.GONE);
            }

            if (result != null) {
                imageView.setImageBitmap(result);
            } else {
                new ErrorMessenger(ProfileActivity.this).showToast("NoConnectionError");
                hasError = true;
            }

            if (hasError) {
                progressLayout.setVisibility(View.GONE);
                studentInfoLayout.setVisibility(View.GONE);
                profileList.setVisibility(View.GONE);
            }
        }
    }

    /*-----------------------------------------------------------------------
     * Загрузка ранее сохраненной фотографии студента
     *
     *-----------------------------------------------------------------------*/
    private void loadPhoto() {
        // The first stream only checks that the file decodes, and the second stream produces the
        // bitmap. A missing file throws FileNotFoundException, which is caught, so photo keeps its
        // old value, possibly null.
        File file = new File(getFilesDir(), "studentPhoto.png");
        try (FileInputStream first = new FileInputStream(file);
             FileInputStream second = new FileInputStream(file)) {
            if (BitmapFactory.decodeStream(first) != null) {
                photo = BitmapFactory.decodeStream(second);
            }
        } catch (IOException e) {
        }
        photoView.setImageBitmap(photo);
    }

}
