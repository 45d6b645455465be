/*
 * Tests the class schedule screen, drawer entry 2: a ViewPager with one tab per day from Monday to
 * Saturday and a semester spinner in the toolbar. day taps a tab, waits until DayPagerAdapter's
 * fragment for that day has a view showing either lessons or the no-lessons text, and returns that
 * view. The test reads lessons for the first semester, switches the spinner to the second and
 * checks that days already shown reload. It then goes offline and checks that the days come back
 * from the database.
 */
package kz.seltevan.univer.android;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.viewpager.widget.ViewPager;
import app.adapters.DayPagerAdapter;
import kz.seltevan.univer.android.activities.NewsActivity;
import kz.seltevan.univer.android.activities.ScheduleActivity;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    @Rule
    public final App.Server server = new App.Server();

    private static ScheduleActivity openSchedule(NewsActivity news) {
        App.drawer(news, 2);
        return Screens.follow(news, ScheduleActivity.class);
    }

    /** The page of the given day, once it shows lessons or "no lessons". */
    private static View day(ScheduleActivity schedule, int position) {
        ViewPager pager = schedule.findViewById(R.id.viewpager);
        // The tab strip's first child holds one view per day, so the child index is the day index.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) schedule.findViewById(R.id.sliding_tabs)).getChildAt(0);
        tabs.getChildAt(position).performClick();
        Screens.waitUntil("day " + position, () -> {
            androidx.fragment.app.Fragment page = ((DayPagerAdapter) pager.getAdapter()).getFragment(position);
            // Right after the tap the fragment or its view may not exist yet, so both count as not
            // ready.
            if (page == null || page.getView() == null) return false;
            View view = page.getView();
            return view.findViewById(R.id.progress_layout).getVisibility() == View.GONE
                    && (((ListView) view.findViewById(R.id.list_schedule)).getCount() > 0
                    || view.findViewById(R.id.no_lessons).getVisibility() == View.VISIBLE);
        });
        return ((DayPagerAdapter) pager.getAdapter()).getFragment(position).getView();
    }

    private static List<String> lesson(View day, int row) {
        ListView list = day.findViewById(R.id.list_schedule);
        return Screens.texts(list.getAdapter().getView(row, null, list));
    }

    private static int lessons(View day) {
        return ((ListView) day.findViewById(R.id.list_schedule)).getCount();
    }

    @Test
    public void lessonsLoadPerDayAndSemesterAndComeFromTheDatabaseOffline() {
        ScheduleActivity schedule = openSchedule(App.login("student", "secret"));

        assertEquals(Arrays.asList("Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота"),
                Screens.texts(schedule.findViewById(R.id.sliding_tabs)));
        Screens.semesters(schedule);
        View monday = day(schedule, 0);
        // Monday's first lesson gives start, end, subject, kind, teacher and place, in that order.
        assertEquals(Arrays.asList("08:30", "09:50", "Базы данных", "Лекция", "Серикова А.М.", "ФИТ | 204"), lesson(monday, 0));
        assertEquals(2, lessons(monday));

        View tuesday = day(schedule, 1);
        assertEquals(3, lessons(tuesday));
        assertEquals("Алгоритмы и структуры данных", lesson(tuesday, 0).get(2));

        View saturday = day(schedule, 5);
        assertEquals(0, lessons(saturday));
        assertEquals(View.VISIBLE, saturday.findViewById(R.id.no_lessons).getVisibility());

        Spinner semesters = schedule.findViewById(R.id.toolbar_spinner);
        // The switch is made with a touch-down on the spinner before setSelection, with frames run
        // before and after; the Saturday list already on screen is the one expected to change.
        Screens.rowsChangeOnTheMainThread(saturday.findViewById(R.id.list_schedule), () -> {
            Screens.frames(10);
            long now = SystemClock.uptimeMillis();
            semesters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            semesters.setSelection(1);
            Screens.frames(10);
        });
        // The same Saturday view is reused: the second semester has one Saturday lesson, the first
        // had none.
        Screens.waitUntil("spring's Saturday", () -> lessons(saturday) == 1);
        assertEquals("Физическая культура", lesson(saturday, 0).get(2));
        // Monday also shows the second semester's subject after the switch.
        assertEquals("Математический анализ", lesson(day(schedule, 0), 0).get(2));

        // Offline, a new schedule screen shows the same values as the first semester online: 3
        // lessons on Tuesday, none on Saturday, and the same first Monday subject.
        App.offline(schedule);
        App.drawer(schedule, 2);
        ScheduleActivity offline = Screens.follow(schedule, ScheduleActivity.class);
        Screens.semesters(offline);
        assertEquals(3, lessons(day(offline, 1)));
        assertEquals(View.VISIBLE, day(offline, 5).findViewById(R.id.no_lessons).getVisibility());
        assertEquals("Базы данных", lesson(day(offline, 0), 0).get(2));
    }
}
