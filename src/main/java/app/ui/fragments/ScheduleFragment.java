/*
 * Shows the lessons of one weekday for the year and semester selected in the host
 * ScheduleActivity. Lessons come from the server through the ScheduleLoader background task when
 * the network is available, or when the local UniverDatabase cache has nothing for that day.
 * Otherwise the cached rows are shown directly. A cached empty day is stored as a single record
 * with a null city, and the offline paths turn it into the no-lessons placeholder. The year and
 * semester fields record what the list was loaded for, so refresh and onCreateView can tell when
 * the list is stale. The list, those fields and the placeholder state survive recreation through
 * the saved bundle.
 */
package app.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapters.PairScheduleAdapter;
import app.data.ErrorMessenger;
import app.data.db.UniverDatabase;
import app.core.shared.data.model.LocationRecord;
import app.net.api.BaseApi;
import app.net.api.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kz.seltevan.univer.android.R;
import kz.seltevan.univer.android.activities.ScheduleActivity;
import kz.seltevan.univer.android.app.AppContainer;
import kz.seltevan.univer.android.view.SlidingTabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Фрагмент списка лекций
 */

public class ScheduleFragment extends Fragment implements SlidingTabLayout.TabRefreshListener{

    private LinearLayout progressLayout;
    private LinearLayout noLessonsLayout;
    private ArrayList<LocationRecord> lessons = new ArrayList<>();
    private PairScheduleAdapter adapter;
    private String day;
    private ListView listView;
    /**
     * Empty until a load starts, so any selected year and semester counts as changed.
     */
    private String year = "";
    private String semester = "";
    private BaseApi api;
    private UniverDatabase scheduleDb;
    private ScheduleActivity activity;

    // Очищает список лекций
    public void clearLessons() {
        lessons.clear();
        adapter.notifyDataSetChanged();
        noLessonsLayout.setVisibility(View.GONE);
    }

    // Загружает список лекций
    public void loadLessons(String year, String semester) {
        lessons.clear();
        adapter.notifyDataSetChanged();
        noLessonsLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        this.year = year;
        this.semester = semester;

        // The server is asked whenever the network is up, and also offline when the cache holds no
        // rows for the day, since there is nothing else to show.
        if (NetworkUtils.isNetworkAvailable(getActivity()) || scheduleDb.getSchedule(year, semester, day).size() == 0) {
            new ScheduleLoader().execute(activity.getYear(), activity.getSemester(), day);
        } else {
            lessons.addAll(scheduleDb.getSchedule(year, semester, day));
            // The cache marks an empty day with one record whose city is null; finding that record
            // shows the placeholder instead of a blank row.
            if (lessons.get(0).getCity() != null) {
                adapter = new PairScheduleAdapter(getActivity(), lessons);
                listView.setAdapter(adapter);

                noLessonsLayout.setVisibility(View.GONE);
            } else {
                lessons.clear();
                adapter.notifyDataSetChanged();

                noLessonsLayout.setVisibility(View.VISIBLE);
            }
            progressLayout.setVisibility(View.GONE);
        }
    }

    // Загружает список лекций при первичной загрузке
    public void loadPendingSchedule() {
        // Starts the server load only once: the activity's first-load flag is cleared before the
        // task runs, so a second call does nothing.
        if (((ScheduleActivity) getActivity()).isFirstLoad()) {
            ((ScheduleActivity) getActivity()).setFirstLoad(false);
            new ScheduleLoader().execute(activity.getYear(), activity.getSemester(), day);
            year = activity.getYear();
            semester = activity.getSemester();
        }
    }

    // Загружает расписание с сервера
    private class ScheduleLoader extends AsyncTask<String, Void, Void> {
        /**
         * Kept for onPostExecute: null means the request failed or its answer could not be read,
         * while a non-null response with no lessons means an empty day.
         */
        String response;
        /** Filled off the UI thread; onPostExecute puts it in the list the adapter shows. */
        ArrayList<LocationRecord> loaded = new ArrayList<>();

        @Override
        protected Void doInBackground(String... params) {
            HashMap<String, String> args = new HashMap<String, String>();
            // A year of one character or less, such as the initial "", sends only the day; a
            // longer year sends year, semester and day.
            if (params[0].length() > 1) {
                args.put("year", params[0]);
                args.put("semester", params[1]);
                args.put("day", params[2]);
            } else args.put("day", params[2]);

            // Type 2 sends the request as POST.
            response = api.requestWithRetry("student/schedule/", 2, args, getActivity());
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);

                    boolean noLessons = false;
                    // A response without "code" is parsed as a success.
                    if (json.opt("code") != null)
                        noLessons = !json.get("code").toString().equals("0");

                    // A code other than "0" skips parsing and caching. The response stays non-null
                    // and loaded stays empty, so onPostExecute shows the placeholder.
                    if (!noLessons) {
                        JSONArray jarray = (JSONArray) json.get("data");

                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject object = jarray.getJSONObject(i);
                            LocationRecord pairModel = new LocationRecord();

                            // Each JSON item fills LocationRecord setters: timeBegin into
                            // lastName, timeEnd into middleName, the requested year into street,
                            // subject into city, eductype into state, teacher into zip,
                            // "audienceFaculty | audience" into phone, and the language preference
                            // (default "ru-RU") into email.
                            pairModel.setLastName(object.getString("timeBegin"));
                            pairModel.setMiddleName(object.getString("timeEnd"));
                            pairModel.setStreet(params[0]);
                            pairModel.setCity(object.getString("subject"));
                            pairModel.setState(object.getString("eductype"));
                            pairModel.setZip(object.getString("teacher"));
                            pairModel.setPhone(object.getString("audienceFaculty") + " | " + object.getString("audience"));
                            pairModel.setEmail(PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_lang", "ru-RU"));

                            loaded.add(pairModel);
                        }

                        // An empty day is still cached, as one record holding only the language.
                        // The offline paths then find one row and show the placeholder instead of
                        // asking the server again.
                        if (loaded.size() == 0) {
                            List<LocationRecord> emptyList = new ArrayList<>();

                            LocationRecord pairModel = new LocationRecord();
                            pairModel.setEmail(PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_lang", "ru-RU"));
                            emptyList.add(pairModel);

                            scheduleDb.saveSchedule(year, semester, day, emptyList);
                        } else
                            scheduleDb.saveSchedule(year, semester, day, loaded);

                    }
                } catch (JSONException e) {
                    // A parse error is handled like a failed request: onPostExecute shows the
                    // error toast and leaves the list as it is. Items parsed before the error are
                    // not shown.
                    response = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            noLessonsLayout.setVisibility(View.GONE);

            if (response != null) {
                // The adapter is bound to the lessons list, so the loaded items are copied into
                // that same list rather than replacing it.
                lessons.clear();
                lessons.addAll(loaded);
                adapter.notifyDataSetChanged();

                if (lessons.size() == 0) {
                    noLessonsLayout.setVisibility(View.VISIBLE);
                } else
                    noLessonsLayout.setVisibility(View.GONE);

            } else {
                new ErrorMessenger(getActivity()).showToast("NoConnectionError");
            }
            progressLayout.setVisibility(View.GONE);
        }
    }

    // Обновляет список лекций
    @Override
    public void refresh() {
        // Reloads when the activity's year or semester differ from the ones last loaded. It also
        // reloads when the list is empty and no placeholder shows, as after clearLessons or a
        // failed load.
        if (!year.equals(activity.getYear()) || !semester.equals(activity.getSemester()) ||
                (lessons.isEmpty() && noLessonsLayout.getVisibility() != View.VISIBLE)) {
            lessons.clear();
            adapter.notifyDataSetChanged();
            noLessonsLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);

            if (NetworkUtils.isNetworkAvailable(getActivity()) || scheduleDb.getSchedule(activity.getYear(), activity.getSemester(), day).size() == 0) {
                new ScheduleLoader().execute(activity.getYear(), activity.getSemester(), day);
            } else {
                lessons.addAll(scheduleDb.getSchedule(activity.getYear(), activity.getSemester(), day));
                if (lessons.get(0).getCity() != null) {
                    adapter = new PairScheduleAdapter(getActivity(), lessons);
                    listView.setAdapter(adapter);
                    noLessonsLayout.setVisibility(View.GONE);
                } else {
                    lessons.clear();
                    adapter.notifyDataSetChanged();

                    noLessonsLayout.setVisibility(View.VISIBLE);
                }

                progressLayout.setVisibility(View.GONE);
            }
            // Recorded so that the next refresh compares against this selection.
            year = activity.getYear();
            semester = activity.getSemester();
        }
    }

    // Отображает список лекции
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scheduleDb = AppContainer.getInstance(getActivity()).getDatabase();

        View view = inflater.inflate(R.layout.fragment_schedule, container, false);
        activity = (ScheduleActivity) getActivity();

        listView = view.findViewById(R.id.list_schedule);

        progressLayout = view.findViewById(R.id.progress_layout);
        noLessonsLayout = view.findViewById(R.id.no_lessons);
        TextView noLessons = (TextView) noLessonsLayout.getChildAt(0);
        noLessons.setText(AppContainer.getInstance(getActivity()).getResourceManager().getLocalizedString("no_lessons"));

        // The bundle brings back the year, the semester and the list; with no saved list, a saved
        // VISIBLE placeholder restores an empty day.
        if (savedInstanceState != null) {
            year = savedInstanceState.getString("year");
            semester = savedInstanceState.getString("semester");

            // noLessons holds the saved placeholder visibility.
            if (savedInstanceState.getParcelableArrayList("pairModels") != null)
                lessons = savedInstanceState.getParcelableArrayList("pairModels");
            else if (savedInstanceState.getInt("noLessons") == View.VISIBLE)
                noLessonsLayout.setVisibility(View.VISIBLE);
        }

        adapter = new PairScheduleAdapter(getActivity(), lessons);

        // A list saved for another year or semester is stale, so it is cleared and the placeholder
        // is hidden.
        if (!year.equals(activity.getYear()) || !semester.equals(activity.getSemester())) {
            clearLessons();
        }

        listView.setAdapter(adapter);
        // The tab argument is zero-based, while the day sent to the server and used as the cache
        // key is one-based: tab 0 gives day "1".
        day = String.valueOf(getArguments().getInt("day") + 1);

        api = new BaseApi(getActivity());

        // On the activity's first load, only the first tab (day 0) acts here, and only when
        // offline: with cached rows it shows them, and without them it starts the loader. When
        // online, neither branch runs and the first-load flag stays set for loadPendingSchedule.
        if (((ScheduleActivity) getActivity()).isFirstLoad() && getArguments().getInt("day") == 0) {
            lessons.clear();
            adapter.notifyDataSetChanged();
            noLessonsLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);

            if (!NetworkUtils.isNetworkAvailable(getActivity()) && scheduleDb.getSchedule(activity.getYear(), activity.getSemester(), day).size() != 0) {
                ((ScheduleActivity) getActivity()).setFirstLoad(false);
                lessons.addAll(scheduleDb.getSchedule(activity.getYear(), activity.getSemester(), day));
                if (lessons.get(0).getCity() != null) {
                    adapter = new PairScheduleAdapter(getActivity(), lessons);
                    listView.setAdapter(adapter);
                    noLessonsLayout.setVisibility(View.GONE);
                } else {
                    lessons.clear();
                    adapter.notifyDataSetChanged();

                    noLessonsLayout.setVisibility(View.VISIBLE);
                }

                progressLayout.setVisibility(View.GONE);
                year = activity.getYear();
                semester = activity.getSemester();
            }
            if (!NetworkUtils.isNetworkAvailable(getActivity()) && scheduleDb.getSchedule(activity.getYear(), activity.getSemester(), day).size() == 0) {
                ((ScheduleActivity) getActivity()).setFirstLoad(false);
                new ScheduleLoader().execute(activity.getYear(), activity.getSemester(), day);
                year = activity.getYear();
                semester = activity.getSemester();
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // An empty list is not saved; the placeholder visibility saved below tells a restored
        // empty day apart from one that was never loaded.
        if (lessons.size() > 0) outState.putParcelableArrayList("pairModels", lessons);

        outState.putString("year", year);
        outState.putString("semester", semester);
        outState.putInt("noLessons", noLessonsLayout.getVisibility());

        super.onSaveInstanceState(outState);
    }
}
