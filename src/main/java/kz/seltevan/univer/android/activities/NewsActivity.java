/*
 * Shows news as an endlessly scrolling list of pages and opens a detail screen for a tapped item.
 * Page 1 comes from the backend when online or when the database has nothing for it. Otherwise it
 * is read from the database. The loadingMore flag records which source the first page came from.
 * The scroll listener uses it to fetch later pages from the same source. Each backend page is
 * written to the database together with every record shown before it.
 */
package kz.seltevan.univer.android.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.adapters.NewsAdapter;
import app.data.EndlessScrollListener;
import app.data.ErrorMessenger;
import app.core.shared.data.model.MediaRecord;
import app.net.api.BaseApi;
import app.net.api.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;

import kz.seltevan.univer.android.R;
import kz.seltevan.univer.android.app.AppContainer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged news list. Pages come from the backend when online, and otherwise from the database.
 */
public class NewsActivity extends NavDrawerActivity {
    private ListView listView;
    private LinearLayout progressLayout;
    private NewsAdapter newsAdapter;
    private ArrayList<MediaRecord> newsList;
    private BaseApi apiClient;
    /**
     * True when the first page was fetched from the backend. Later pages then come from the
     * backend too, otherwise from the database.
     */
    private boolean loadingMore;
    /**
     * Page number sent with the first request, as a string; it stays "1" here, and later pages
     * come from the scroll listener's own counter.
     */
    private String page;


    @Override
    protected void onSemestersLoaded() {
    }     //empty implementation



    public boolean isLoadingMore() {
        return loadingMore;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(localizer.getLocalizedString("news"));
        setContentView(R.layout.activity_news);
        setupDrawer(this);

        page = "1";
        newsList = new ArrayList<>();
        apiClient = new BaseApi(this);
        database = AppContainer.getInstance(this).getDatabase();
        listView = findViewById(R.id.news_list);
        progressLayout = findViewById(R.id.progress_layout);

        if (savedInstanceState != null && savedInstanceState.getParcelableArrayList("newsList") != null) {//restore records from saved state
            newsList = savedInstanceState.getParcelableArrayList("newsList");
            loadingMore = savedInstanceState.getBoolean("loadingMore");
            newsAdapter = new NewsAdapter(this, newsList);
            // The adapter's limit is set to 40 on both paths.
            newsAdapter.setLimit(40);
            listView.setAdapter(newsAdapter);
        } else {
            progressLayout.setVisibility(View.VISIBLE);
            newsAdapter = new NewsAdapter(this, newsList);
            newsAdapter.setLimit(40);
            listView.setAdapter(newsAdapter);
            // Offline with an empty page 1 in the database, the request still runs and its failure
            // ends in the error toast.
            if (NetworkUtils.isNetworkAvailable(this) || database.getNews(page).size() == 0) {
                new NewsLoadTask().execute(page);
                // Set after the task starts, but still on the UI thread, so the flag is true
                // before any scroll callback can run.
                loadingMore = true;
            } else {
                newsList.addAll(database.getNews(page));
                newsAdapter.notifyDataSetChanged();
                progressLayout.setVisibility(View.GONE);
            }
        }

        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Once the first page came from the backend, every later page does too; otherwise
                // pages are read from the database synchronously on the UI thread.
                if (loadingMore)
                    new NewsLoadTask().execute(String.valueOf(page));
                else {
                    newsList.addAll(database.getNews(String.valueOf(page)));
                    newsAdapter.notifyDataSetChanged();
                    progressLayout.setVisibility(View.GONE);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent detailsIntent = new Intent(NewsActivity.this, NewsDetailsActivity.class);
                // The record goes to the detail screen as an extra under "NewsModel", the key
                // NewsDetailsActivity reads.
                detailsIntent.putExtra("NewsModel", newsList.get(position));
                startActivity(detailsIntent);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("isMyIntent", false))
        {
            // Cleared first so that, offline, the new listener pages through the database; it is
            // set true again only when a backend load starts.
            loadingMore = false;
            setupSpinner(this, false);
            progressLayout.setVisibility(View.VISIBLE);
            newsList.clear();
            newsAdapter.notifyDataSetChanged();
            if (NetworkUtils.isNetworkAvailable(this) || database.getNews(page).size() == 0) {
                new NewsLoadTask().execute(String.valueOf(page));
                loadingMore = true;
            } else {
                newsList.addAll(database.getNews(String.valueOf(page))); //load cached records
                newsAdapter.notifyDataSetChanged();
                progressLayout.setVisibility(View.GONE);
            }
            // Replaces the listener set in onCreate, so paging after a reload goes through this
            // new instance.
            listView.setOnScrollListener(new EndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    if (loadingMore)
                        new NewsLoadTask().execute(String.valueOf(page));
                    else {
                        newsList.addAll(database.getNews(String.valueOf(page)));
                        newsAdapter.notifyDataSetChanged();
                        progressLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // An empty list is not saved, so a recreation after a failed or unfinished first load
        // requests page 1 again.
        if (newsList.size() > 0)//save records in saved state
            savedInstanceState.putParcelableArrayList("newsList", newsList);
        savedInstanceState.putBoolean("loadingMore", loadingMore);
        super.onSaveInstanceState(savedInstanceState);
    }

    //Get items from backend
    private class NewsLoadTask extends AsyncTask<String, Void, Void> {
        String response;
        /** The page, filled off the UI thread; onPostExecute adds it to the list the adapter shows. */
        ArrayList<MediaRecord> loaded = new ArrayList<>();
        /** The pages shown when the task was made, and then this one, for the store. */
        ArrayList<MediaRecord> pages = new ArrayList<>(newsList);

        @Override
        protected Void doInBackground(String... args) {
            HashMap<String, String> queryParams = new HashMap<>();
            queryParams.put("page", args[0]);
            response = apiClient.requestWithRetry("student/news/", 2, queryParams, NewsActivity.this);
            if (null != response) {
                try {
                    JSONObject json = new JSONObject(response);
                    boolean isError = false;
                    if (json.opt("code") != null) {
                        isError = !json.get("code").toString().equals("0");
                    }

                    if (!isError) {
                        JSONArray data = (JSONArray) json.get("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject newsObject = data.getJSONObject(i);
                            MediaRecord news = new MediaRecord();
                            // The numeric id is stored as a string in title, date in subtitle,
                            // headline in author, HTML body in date, and the language in source.
                            news.setTitle(String.valueOf(newsObject.getInt("id")));
                            news.setSubtitle(newsObject.getString("date"));
                            news.setAuthor(newsObject.getString("title"));
                            news.setDate(newsObject.getString("body"));
                            news.setSource(PreferenceManager.getDefaultSharedPreferences(NewsActivity.this).getString(
                                    "pref_lang", "ru-RU"));
                            loaded.add(news);
                        }
                        pages.addAll(loaded);
                        // The whole list shown so far plus this page is handed to the database,
                        // not the new page alone.
                        database.saveNews(pages);
                    }

                } catch (JSONException e) {
                    response = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (null != response) {
                // Pages are appended rather than replaced, because each load adds the next page
                // below the ones already shown.
                newsList.addAll(loaded);
                newsAdapter.notifyDataSetChanged();
            }
            else
                new ErrorMessenger(NewsActivity.this).showToast("NoConnectionError");
            progressLayout.setVisibility(View.GONE);
        }
    }

}
