/*
 * Shows one news record passed in the intent, with its date, its HTML title and its HTML body in a
 * web view. Its drawer toggle keeps the back arrow while the drawer is closed. It enables the
 * drawer indicator only while the drawer is open, and it saves the open state so a recreated
 * activity shows the same indicator.
 */
package kz.seltevan.univer.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;

import app.core.shared.data.model.MediaRecord;

import kz.seltevan.univer.android.R;

public class NewsDetailsActivity extends NavDrawerActivity {
    @Override
    protected void onSemestersLoaded() {
    }

    @Override
    protected void setupDrawer(Activity activity) {
        super.setupDrawer(activity);
        // Passing 0 as the slide offset in both callbacks keeps the toggle icon from animating
        // while the drawer moves.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.open_nav, R.string.close_nav) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, 0);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                setDrawerIndicatorEnabled(true);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                    getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
                }
                super.onDrawerSlide(drawerView, 0);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Turning the indicator off while closed leaves the back arrow from onPostCreate
                // in place of the drawer icon.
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
        setTitle(localizer.getLocalizedString("details"));
        setContentView(R.layout.activity_news_details);
        setupDrawer(this);
        drawerToggle.setDrawerIndicatorEnabled(false);

        MediaRecord news = getIntent().getParcelableExtra("NewsModel");
        TextView day = findViewById(R.id.news_day);
        TextView date = findViewById(R.id.news_date);
        TextView header = findViewById(R.id.news_header);
        WebView newsDetails = findViewById(R.id.news_details);

        // The subtitle must have at least 10 characters; for "ABCDEFGHIJ" day shows "AB" and date
        // shows "DEF" followed by "IJ".
        day.setText(news.getSubtitle().substring(0, 2));
        date.setText(news.getSubtitle().substring(3, 6) + news.getSubtitle().substring(8, 10));
        // The text "&nbsp" is removed before the title is parsed as HTML.
        header.setText(Html.fromHtml(news.getAuthor().replaceAll("&nbsp", "")));

        // The body HTML, stored in the date field, is loaded with no base URL, so relative links
        // in it have no base to resolve against.
        newsDetails.loadDataWithBaseURL(null, news.getDate(), "text/html", "UTF-8", null);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only the open case is restored, because onCreate already turned the indicator off.
        if (savedInstanceState.getBoolean("isDrawerOpen"))
            drawerToggle.setDrawerIndicatorEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("isDrawerOpen", drawerLayout.isDrawerOpen(Gravity.START));
        super.onSaveInstanceState(savedInstanceState);
    }

}
