/*
 * Shows the class timetable as six day pages in a ViewPager with sliding tabs, and reacts to the
 * semester spinner set up by the base activity. The chosen year and semester number are kept as
 * strings and exposed through getters. They start as a single space, are restored from the Bundle
 * on recreation and are replaced on each spinner selection. A selection after the user has touched
 * the spinner also refreshes the other pages and reloads the current page's lessons. firstLoad is
 * true only when no saved state exists.
 */
package kz.seltevan.univer.android.activities;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.adapters.DayPagerAdapter;
import app.adapters.TitleSpinnerAdapter;
import app.ui.fragments.ScheduleFragment;

import java.util.HashMap;

import kz.seltevan.univer.android.R;
import kz.seltevan.univer.android.view.SlidingTabLayout;

/**
 * Данный класс предназначен для отображения расписания занятий
 */
public class ScheduleActivity extends NavDrawerActivity {

    private DayPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private boolean firstLoad;
    private boolean userTouched;
    private String year = " ";
    private String semester = " ";

    @Override
    public void onSemestersLoaded() {

        // Returning false lets the spinner still handle the touch. The flag is never cleared, so
        // every selection after the first touch counts as a user choice.
        semesterSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override                /*Касание списка семестров пользователем */
            public boolean onTouch(View view, MotionEvent motionEvent) {
                userTouched = true; //выбор семестра сделан пользователем
                 return false;
            }
        });

        // Логика выбора семестра
        semesterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedSemester = semesterSpinner.getSelectedItem().toString();
                // The year is the text after the last space: an item "A B" gives "B". An item
                // without a space gives the whole text, since lastIndexOf returns -1.
                setYear(selectedSemester.substring(selectedSemester.lastIndexOf(' ') + 1));

                ScheduleFragment fragment = (ScheduleFragment) pagerAdapter.getFragment(viewPager.getCurrentItem());
                // The cached "semNumbers" map must have an entry for every spinner position; its
                // value at the selected position becomes the semester string.
                setSemester((((HashMap<Integer, Integer>) objectCache.load("semNumbers")).get(position)).toString());

                /*Обновление текущего расписания в зависимости от введенных пользователем данных */
                if (fragment != null ) {
                    // This runs on every selection, including ones made in code before any touch.
                    fragment.loadPendingSchedule();
                }
                if (userTouched) {
                    if (fragment != null) {
                        // The other pages are refreshed and the current one reloads directly, so
                        // every day shows the newly chosen semester.
                        pagerAdapter.refreshOtherPages(viewPager.getCurrentItem());
                        fragment.loadLessons(getYear(), getSemester());
                    }
                    ((TitleSpinnerAdapter) semesterSpinner.getAdapter()).setSelectedIndex(position);
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public String getSemester() {
        return semester;
    }

    public String getYear() {
        return year;
    }

    public boolean isFirstLoad() {
        return firstLoad;
    }

    public void setFirstLoad(boolean firstLoad) {
        this.firstLoad = firstLoad;
    }
    public void setSemester(String semester) {
        this.semester = semester;
    }
    public void setYear(String year) {
        this.year = year;
    }
    /*-----------------------------------------------------------------------
    * -------------------------------Переопределяемые методы------------------
    * ------------------------------------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(localizer.getLocalizedString("schedule"));

        setContentView(R.layout.activity_schedule);
        setupDrawerWithState(this, savedInstanceState);
        if (savedInstanceState == null) {
            setFirstLoad(true);
        } else {
            setFirstLoad(false);
            setYear(savedInstanceState.getString("year"));
            setSemester(savedInstanceState.getString("semester"));
        }
        /*создание адаптера страниц расписания по дням*/
        pagerAdapter = new DayPagerAdapter(this, getSupportFragmentManager(), 6);
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);

        if (savedInstanceState != null) {
            // Restores the current page after recreation; this must follow setAdapter so the pager
            // has pages to restore into.
            viewPager.onRestoreInstanceState(savedInstanceState.getParcelable("viewPager"));
        }

        SlidingTabLayout slidingTabLayout = findViewById(R.id.sliding_tabs);
        slidingTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.dark_blue));
        slidingTabLayout.setDividerColors(ContextCompat.getColor(this, R.color.light_gray));
        slidingTabLayout.setViewPager(viewPager);
        slidingTabLayout.setAdapterType("Schedule");
    }

    @Override /*Функция сохранения*/
    protected void onSaveInstanceState(Bundle outState) {
        if (viewPager != null) {
            outState.putParcelable("viewPager", viewPager.onSaveInstanceState());
        }
        // Year and semester are always saved, even while they still hold the initial single space,
        // so onCreate can read them back unconditionally.
        outState.putString("year", getYear());
        outState.putString("semester", getSemester());
        super.onSaveInstanceState(outState);

    }

}
