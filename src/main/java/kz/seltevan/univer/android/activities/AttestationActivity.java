/*
 * Shows a student's results per subject, mastered credits and GPA for one semester picked in the
 * drawer's semester spinner. onCreate either restores the header and subject list from the saved
 * Bundle, or takes year and semester from the Bundle or from storage. It then reads cached rows
 * from the local database when offline and rows exist, and otherwise starts LoadAttestationTask.
 * The task calls student/attestation/ off the UI thread and saves rows and course info to database
 * and storage, and onPostExecute fills the views and the adapter's list. A touch-driven spinner
 * change clears the screen and makes the same cache-or-network choice.
 */
package kz.seltevan.univer.android.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import kz.seltevan.univer.android.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.AttestationAdapter;
import app.adapters.TitleSpinnerAdapter;
import app.data.ErrorMessenger;
import app.core.shared.data.model.ContactCard;
import app.net.api.BaseApi;
import app.net.api.NetworkUtils;

/**
 * The AttestationActivity allows registered students to view a list of their subjects, credits and GPA.
 */
public class AttestationActivity extends NavDrawerActivity {

    /**
     * Year and semester number sent to the server and used as cache keys; empty strings mean
     * nothing is chosen yet, which makes the task send a placeholder parameter and wait for
     * currentYear and currentSemester.
     */
    private String year = "", semesterParam = "";
    private int course, semestersCount;
    /**
     * Boxed so that null marks a semester without totals; the header then shows the no-lessons
     * layout instead of credits and GPA.
     */
    private Integer credits;
    /**
     * Numeric form of year; keeps its previous value (0 at first) when year does not parse.
     */
    private int springYear;
    private Double gpa;
    private String selectedItem;
    private ArrayList<ContactCard> subjects;
    private AttestationAdapter adapter;
    private BaseApi apiClient;
    /**
     * Set on the first touch of the spinner and never reset, so selections fired before any touch
     * only update the header, while every later selection also reloads the data.
     */
    private boolean userTouched;

    private TextView courseView, yearView, semesterView, creditsView, gpaView;
    private LinearLayout progressLayout, semesterInfoLayout, gpaLayout, noLessonsLayout;

    /**
     * Installs the spinner's touch and selection listeners; the selection handler needs the cached
     * semNumbers map to have an entry for each spinner position.
     */
    @Override
    protected void onSemestersLoaded() {

        // Listener for semester spinner (drop-down menu)
        semesterSpinner.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                userTouched = true;
                // Returning true consumes the touch, so the click is re-issued on ACTION_UP to
                // still open the drop-down.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    v.performClick();
                return true;
            }
        });
        semesterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {

                // Make sure we show the right year and semester in header, so UI shows correct data
                selectedItem = semesterSpinner.getSelectedItem().toString();
                // The year is the last space-separated word of the item label; a label without a
                // space gives the whole label, since lastIndexOf returns -1 and substring(0)
                // follows.
                year = selectedItem.substring(selectedItem.lastIndexOf(' ') + 1);
                // Only position 0 is written to storage, and onCreate falls back to that stored
                // year and semester on a fresh start.
                if(pos == 0)
                    storage.setYear(year);
                try {
                    // On a parse failure springYear keeps its old value, and that value then
                    // appears in the year range.
                    springYear = Integer.parseInt(year);
                } catch (NumberFormatException e) {}
                // Semester number for this position, read from the cached map that is keyed by
                // position.
                semesterParam = ((HashMap) objectCache.load("semNumbers")).get(pos).toString();
                if (semesterParam.equals("1")) {
                    semesterView.setText(localizer.getLocalizedString("fall_semester"));
                    // For year Y the header reads Y-(Y+1) followed by the localized edu_year word.
                    String yearText = year + "-" + String.valueOf(springYear + 1) + " " + localizer.getLocalizedString("edu_year");
                    yearView.setText(yearText);
                } else if (semesterParam.equals("2")) {
                    semesterView.setText(localizer.getLocalizedString("spring_semester"));
                    String yearText = springYear + "-" + String.valueOf(springYear + 1) + " " + localizer.getLocalizedString("edu_year");
                    yearView.setText(yearText);
                }
                if(pos == 0)
                    storage.setSemester(semesterParam);
                // Totals and rows are cleared before reloading because showAttestation appends
                // with addAll and keeps old credits and GPA when stored ones are null, so skipping
                // this would mix in the previous semester.
                if (userTouched) {
                    credits = null;
                    gpa = null;
                    subjects.clear();
                    adapter.notifyDataSetChanged();
                    semesterInfoLayout.setVisibility(View.GONE);

                    progressLayout.setVisibility(View.VISIBLE);
                    // The cache is used only when offline and rows exist for this year and
                    // semester; otherwise the network task runs, including offline with an empty
                    // cache.
                    if(!NetworkUtils.isNetworkAvailable(AttestationActivity.this) && database.getAttestations(year, semesterParam).size() != 0)
                        showAttestation(year, semesterParam);
                    else
                        new LoadAttestationTask(AttestationActivity.this).execute(semesterParam, year);

                    // Select the newly selected item
                    TitleSpinnerAdapter adapter = (TitleSpinnerAdapter) semesterSpinner.getAdapter();
                    // The local adapter shadows the attestation adapter field; this records the
                    // index in the spinner's title adapter.
                    adapter.setSelectedIndex(pos);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Loads every starting UI component. Restores the previous state if possible, otherwise shows the
     * stored attestation or loads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(localizer.getLocalizedString("attestation"));
        setContentView(R.layout.activity_attestation);
        setupDrawerWithState(this, savedInstanceState);

        // Created before the views so both branches have a list for the adapter; the restore
        // branch replaces it with the saved list.
        subjects = new ArrayList<>();

        courseView = findViewById(R.id.course);
        yearView = findViewById(R.id.year);
        semesterView = findViewById(R.id.semester);
        creditsView = findViewById(R.id.credits);
        gpaView = findViewById(R.id.gpa);
        progressLayout = findViewById(R.id.progress_layout);
        semesterInfoLayout = findViewById(R.id.semester_info);
        gpaLayout = findViewById(R.id.gpa_layout);
        noLessonsLayout = findViewById(R.id.no_lessons);
        ListView listView = findViewById(R.id.list_attestation);
        apiClient = new BaseApi(this);

        // Restore previous state if possible
        if(savedInstanceState != null && savedInstanceState.getString("course") != null) {
            // The saved "course" key exists only when onSaveInstanceState found the screen
            // complete, so its presence decides between restoring views and loading.
            courseView.setText(savedInstanceState.getString("course"));
            // areGone marks a semester without totals, so the no-lessons layout takes the place of
            // credits and GPA.
            if(savedInstanceState.getBoolean("areGone")) {
                creditsView.setVisibility(View.GONE);
                gpaLayout.setVisibility(View.GONE);
                noLessonsLayout.setVisibility(View.VISIBLE);
            }
            else {
                creditsView.setText(savedInstanceState.getString("credits"));
                gpaView.setText(savedInstanceState.getString("gpa"));
            }
            // The adapter wraps this restored list, and later clear and addAll calls act on it.
            subjects = savedInstanceState.getParcelableArrayList("subjectsList");
            adapter = new AttestationAdapter(this, subjects);
            listView.setAdapter(adapter);
            semesterInfoLayout.setVisibility(View.VISIBLE);
        }

        // Just proceed as usual
        else {
            // Progress stays visible until showAttestation or the task's onPostExecute hides it.
            progressLayout.setVisibility(View.VISIBLE);
            adapter = new AttestationAdapter(this, subjects);
            listView.setAdapter(adapter);

            // Refer back to the semester chosen before rotation
            if (savedInstanceState != null) {
                // A Bundle without the course key still carries the chosen year and semester,
                // because onSaveInstanceState always writes them.
                year = savedInstanceState.getString("year");
                semesterParam = savedInstanceState.getString("semesterNumber");
            } else if (storage.getYear() != null && storage.getSemester() != null) {
                // If neither the Bundle nor storage has values, both stay empty and the task sends
                // the placeholder request.
                year = storage.getYear();
                semesterParam = storage.getSemester();
            }
            if(!NetworkUtils.isNetworkAvailable(AttestationActivity.this) && database.getAttestations(year, semesterParam).size() != 0)
                showAttestation(year, semesterParam);
            else
                new LoadAttestationTask(AttestationActivity.this).execute(semesterParam, year);
        }
    }

    /**
     * Shows the attestation. This method is called when the attestation has been saved in device storage.
     */
    private void showAttestation(String year, String semester) {
        // Appends cached rows; callers pass a fresh empty list or one they just cleared.
        subjects.addAll(database.getAttestations(year, semester));
        // A first row without a kind is the no-lessons placeholder the task caches, so it is
        // dropped and the list stays empty; callers check size() != 0 first, so get(0) exists.
        if(subjects.get(0).getKind() == null)
            subjects.clear();
        adapter.notifyDataSetChanged();
        // The stored course info is read as course, semester count, credits and GPA at indexes 0
        // to 3, the order in which the task passes them to saveCourseInfo.
        course = Integer.valueOf(storage.getEduSemester(year, semester).get(0));
        semestersCount = Integer.valueOf(storage.getEduSemester(year, semester).get(1));
        // A null stored value leaves credits or gpa as they were; the spinner handler nulls both
        // before calling.
        if(storage.getEduSemester(year, semester).get(2) != null)
            credits = Integer.valueOf(storage.getEduSemester(year, semester).get(2));
        if(storage.getEduSemester(year, semester).get(3) != null)
            gpa = Double.valueOf(storage.getEduSemester(year, semester).get(3));
        // Header such as "(N course, M semester)", with the localized words around the two
        // numbers.
        String courseText = "(" + course + " " + localizer.getLocalizedString("course") + ", " + semestersCount + " " + localizer.getLocalizedString("semester") + ")";
        courseView.setText(courseText);

        // Credits and GPA show only when both are present; if either is missing, the no-lessons
        // layout is shown instead.
        if(credits != null && gpa != null) {
            String creditsText = localizer.getLocalizedString("credits_mastered") + " - " + credits;
            creditsView.setText(creditsText);
            gpaView.setText(String.valueOf(gpa));
            creditsView.setVisibility(View.VISIBLE);
            gpaLayout.setVisibility(View.VISIBLE);
            noLessonsLayout.setVisibility(View.GONE);
        }
        else {
            creditsView.setVisibility(View.GONE);
            gpaLayout.setVisibility(View.GONE);
            noLessonsLayout.setVisibility(View.VISIBLE);
        }
        // The info block is shown and the progress layout hidden only after every field is set.
        semesterInfoLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Saves the selected year and semester before rotation so that it could always refer back to the correct values.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The empty branch skips saving view state while the header is blank, or while there are
        // no rows and the no-lessons layout is hidden, as during loading; only year and semester
        // are saved then.
        if(courseView.getText().toString().length() <= 0 || (subjects.size() <= 0 && noLessonsLayout.getVisibility() != View.VISIBLE))
            ;
        else {
            // No-totals screen: both credits and GPA are hidden.
            boolean partlyGoneState = creditsView.getVisibility() == View.GONE && gpaLayout.getVisibility() == View.GONE;
            // Full screen: both are visible with non-empty text; any mixed state saves only year
            // and semester.
            boolean fullyVisibleState = creditsView.getVisibility() == View.VISIBLE && creditsView.getText().toString().length() > 0 && gpaLayout.getVisibility() == View.VISIBLE
                    && gpaView.getText().toString().length() > 0;
            if(partlyGoneState || fullyVisibleState) {
                outState.putString("course", courseView.getText().toString());
                outState.putString("credits", creditsView.getText().toString());
                outState.putString("gpa", gpaView.getText().toString());
                outState.putParcelableArrayList("subjectsList", subjects);
                // onCreate uses this flag to pick between the no-lessons layout and the saved
                // credits and GPA text.
                outState.putBoolean("areGone", partlyGoneState);
            }
        }
        // Always saved so that onCreate's load branch can request the same semester again.
        outState.putString("year", year);
        outState.putString("semesterNumber", semesterParam);
        super.onSaveInstanceState(outState);
    }

    /*
     * Loads the attestation in background. If successful, visualizes it.
     */
    private class LoadAttestationTask extends AsyncTask<String, Void, Void> {

        /**
         * Held weakly so the task does not keep the activity alive; both callbacks return early
         * when it is gone or finishing.
         */
        private WeakReference<AttestationActivity> activityRef;
        /**
         * Raw server reply; null after a failed request or a JSON error, which onPostExecute
         * treats as a failure.
         */
        String response;
        /** Filled off the UI thread; onPostExecute puts it in the list the adapter shows. */
        ArrayList<ContactCard> loaded = new ArrayList<>();

        LoadAttestationTask(AttestationActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(String... params) {

            // Maintain use of weak reference
            AttestationActivity activity = activityRef.get();
            if(activity == null || activity.isFinishing())
                return null;

            HashMap<String, String> requestParams = new HashMap<>();
            // Params arrive as (semester, year); if either is empty, a placeholder parameter is
            // sent, and the cache keys are taken from currentYear and currentSemester below.
            if(params[0].equals("") || params[1].equals(""))
                requestParams.put("test", "test");
            else {
                requestParams.put("semester", params[0]);
                requestParams.put("year", params[1]);
            }
            response = apiClient.requestWithRetry("student/attestation/", 2, requestParams, AttestationActivity.this);

            if(response != null) {
                try {
                    JSONObject attestationResponse = new JSONObject(response);
                    boolean isOk = true;
                    // No "code", or a code of "0", means success.
                    if (attestationResponse.opt("code") != null)
                        isOk = attestationResponse.get("code").toString().equals("0");
                    if(isOk) {
                        JSONArray attestationArray = (JSONArray) attestationResponse.get("data");
                        // An array of length 0 or 1 means no lessons; with length 0,
                        // getJSONObject(0) throws JSONException, response becomes null and the
                        // failure toast appears.
                        if(attestationArray.length() <= 1) {
                            ContactCard contact = new ContactCard();

                            // No lessons for student this semester
                            contact.setExtra(PreferenceManager.getDefaultSharedPreferences(AttestationActivity.this).getString("pref_lang", "ru-RU"));
                            // The placeholder card has only the language set and no kind, which is
                            // how showAttestation recognises it.
                            loaded.add(contact);
                            if (year.equals("") || semesterParam.equals(""))
                                while (true) {
                                    if (currentYear != null && currentSemester != null) {
                                        year = currentYear;
                                        semesterParam = currentSemester;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {}
                                }
                            // Saved before clearing so that an offline reopen finds a row and
                            // shows the no-lessons screen.
                            database.saveAttestations(year, semesterParam, loaded);
                            // The placeholder is only for the cache; the list shows no row.
                            loaded.clear();

                            JSONObject courseObject = attestationArray.getJSONObject(0);
                            course = courseObject.getInt("course");
                            semestersCount = courseObject.getInt("semestersCount");

                            // Null credits and GPA mark the no-totals case for showAttestation.
                            storage.saveCourseInfo(String.valueOf(course), String.valueOf(semestersCount), null, null, year, semesterParam);
                        }
                        else {
                            // Subjects fill the array up to the totals object at length-2 and the
                            // course object at length-1; for example, length 5 gives subjects 0 to
                            // 2, totals at 3 and course at 4.
                            for (int i = 0; i < attestationArray.length() - 2; i++) {
                                JSONObject subjectObject = attestationArray.getJSONObject(i);
                                ContactCard contact = new ContactCard();
                                // Each subject field goes into a ContactCard slot; kind holds the
                                // subject name, which lets showAttestation tell real rows from the
                                // placeholder.
                                contact.setKind(subjectObject.getString("subjectName"));
                                contact.setCode(subjectObject.getString("credit"));
                                contact.setCity(subjectObject.getString("resultRK1"));
                                contact.setRegion(subjectObject.getString("resultMT"));
                                contact.setZip(subjectObject.getString("resultRK2"));
                                contact.setPhone(subjectObject.getString("result"));
                                contact.setEmail(subjectObject.getString("totalRes"));
                                contact.setWebsite(subjectObject.getString("GPA"));
                                contact.setNotes(subjectObject.getString("symbol"));
                                contact.setStatus(subjectObject.getString("text"));
                                // Each card records the language preference, defaulting to ru-RU.
                                contact.setExtra(PreferenceManager.getDefaultSharedPreferences(AttestationActivity.this).getString("pref_lang", "ru-RU"));
                                loaded.add(contact);
                            }
                            if (year.equals("") || semesterParam.equals(""))
                                while (true) {
                                    if (currentYear != null && currentSemester != null) {
                                        year = currentYear;
                                        semesterParam = currentSemester;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {}
                                }
                            database.saveAttestations(year, semesterParam, loaded);

                            JSONObject courseObject = attestationArray.getJSONObject(attestationArray.length() - 1);
                            course = courseObject.getInt("course");
                            semestersCount = courseObject.getInt("semestersCount");
                            JSONObject totalsObject = attestationArray.getJSONObject(attestationArray.length() - 2);
                            credits = totalsObject.getInt("credits");
                            gpa = totalsObject.getDouble("gpa");

                            // Credits and GPA are stored as strings in the order showAttestation
                            // reads them back.
                            storage.saveCourseInfo(String.valueOf(course), String.valueOf(semestersCount), String.valueOf(credits), String.valueOf(gpa), year, semesterParam);
                        }
                    }
                } catch (JSONException e) {
                    // Any parse error, such as a missing key, a wrong type or an empty array,
                    // leads to the failure branch in onPostExecute.
                    response = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Maintain use of weak reference
            AttestationActivity activity = activityRef.get();
            if(activity == null || activity.isFinishing())
                return;

            // A missing or unreadable response counts as a failure. A parsed response with a
            // non-zero code still reaches this branch.
            if(response != null) {
                String courseText = "(" + course + " " + localizer.getLocalizedString("course") + ", " + semestersCount + " " + localizer.getLocalizedString("semester") + ")";
                courseView.setText(courseText);

                // credits and gpa are set only by the multi-subject branch; after a no-lessons
                // reply they keep earlier values, which are null on a fresh start or after a touch
                // reload.
                if(credits != null && gpa != null) {
                    String creditsText = localizer.getLocalizedString("credits_mastered") + " - " + String.valueOf(credits);
                    creditsView.setText(creditsText);
                    gpaView.setText(String.valueOf(gpa));
                    creditsView.setVisibility(View.VISIBLE);
                    gpaLayout.setVisibility(View.VISIBLE);
                    noLessonsLayout.setVisibility(View.GONE);
                }
                else {
                    creditsView.setVisibility(View.GONE);
                    gpaLayout.setVisibility(View.GONE);
                    noLessonsLayout.setVisibility(View.VISIBLE);
                }
                // The list the adapter wraps changes only here, on the UI thread.
                subjects.clear();
                subjects.addAll(loaded);
                adapter.notifyDataSetChanged();
                semesterInfoLayout.setVisibility(View.VISIBLE);
            }
            else {
                semesterInfoLayout.setVisibility(View.GONE);
                noLessonsLayout.setVisibility(View.GONE);
                // Every failure, JSON errors included, is reported as a no-connection error.
                new ErrorMessenger(AttestationActivity.this).showToast("NoConnectionError");
            }
            // Progress is hidden on both paths.
            progressLayout.setVisibility(View.GONE);
        }
    }

}
