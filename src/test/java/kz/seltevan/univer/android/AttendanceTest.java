/*
 * Tests the attendance journal against a StubServer. It covers the subject list for each semester,
 * a subject's detail screen with one tab per lesson type and a spinner of terms, and reopening
 * both offline from cached data. The helpers open the journal from drawer row 6, pick spinner
 * entries, and wait for loading to end before reading a row or grid cell built fresh from the
 * adapter.
 */
package kz.seltevan.univer.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import app.adapters.SubjectPagerAdapter;
import kz.seltevan.univer.android.activities.AttendanceActivity;
import kz.seltevan.univer.android.activities.AttendanceDetailsActivity;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
    @Rule
    public final App.Server server = new App.Server();

    private static ListView subjects(Activity screen) {
        return screen.findViewById(R.id.list_attendance);
    }

    private static void waitLoaded(Activity screen) {
        // Loaded means the progress view is gone and either rows exist or the no_marks view shows.
        // The second case covers an empty semester.
        Screens.waitUntil("the journal", () -> screen.findViewById(R.id.progress_layout).getVisibility() == View.GONE
                && (subjects(screen).getCount() > 0 || screen.findViewById(R.id.no_marks).getVisibility() == View.VISIBLE));
    }

    private static AttendanceActivity open(Activity from) {
        App.drawer(from, 6);
        AttendanceActivity screen = Screens.follow(from, AttendanceActivity.class);
        Screens.semesters(screen);
        waitLoaded(screen);
        return screen;
    }

    /** The student picks an entry in the toolbar spinner. */
    private static void choose(Activity screen, int position) {
        Spinner spinner = screen.findViewById(R.id.toolbar_spinner);
        // A touch down is sent to the spinner before the selection is set, as happens on a real
        // tap.
        Screens.frames(10);
        long now = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(position);
    }

    private static List<String> row(ListView list, int position) {
        // A null convertView makes the adapter inflate a new row, so the texts come from the row
        // as it is bound now.
        return Screens.texts(list.getAdapter().getView(position, null, list));
    }

    @Test
    public void subjectsPerSemesterAndFromTheCacheOffline() {
        AttendanceActivity journal = open(App.login("student", "secret"));
        assertEquals(3, subjects(journal).getCount());
        assertEquals(Arrays.asList("Базы данных", "Лекция, Практика", "Серикова А.М."), row(subjects(journal), 0));

        Screens.rowsChangeOnTheMainThread(subjects(journal), () -> {
            choose(journal, 1);
            Screens.frames(10);
        });
        // The second semester lists two subjects, and row 1's first text is the subject name.
        Screens.waitUntil("spring's subjects", () -> subjects(journal).getCount() == 2);
        assertEquals("Программирование на Java", row(subjects(journal), 1).get(0));

        choose(journal, 2);
        // The third semester has no subjects, so the no_marks view shows and its first child holds
        // the message.
        Screens.waitUntil("an empty semester", () -> journal.findViewById(R.id.no_marks).getVisibility() == View.VISIBLE);
        assertEquals("Нет данных в журнале",
                ((TextView) ((ViewGroup) journal.findViewById(R.id.no_marks)).getChildAt(0)).getText().toString());

        // With the network off, reopening the journal still lists the first semester's three
        // subjects from cached data.
        App.offline(journal);
        AttendanceActivity offline = open(journal);
        assertEquals(3, subjects(offline).getCount());
        assertEquals("Английский язык", row(subjects(offline), 2).get(0));
    }

    @Test
    public void aSubjectWithNoClassesYetOpensWithNoTabs() {
        Activity news = App.login("student2", "second");
        App.drawer(news, 6);
        AttendanceActivity journal = Screens.follow(news, AttendanceActivity.class);
        waitLoaded(journal);
        subjects(journal).performItemClick(null, 0, 0);
        AttendanceDetailsActivity details = Screens.follow(journal, AttendanceDetailsActivity.class);

        Screens.waitUntil("the subject", () -> details.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        // This student's first subject has no classes yet, so the detail screen finishes loading
        // with no tabs. Child 0 of sliding_tabs is the strip that would hold them.
        assertEquals(0, ((ViewGroup) ((ViewGroup) details.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildCount());
    }

    /** The page of the given tab, once it shows marks or "no marks". */
    private static View tab(AttendanceDetailsActivity details, int position) {
        ViewPager pager = details.findViewById(R.id.viewpager);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) details.findViewById(R.id.sliding_tabs)).getChildAt(0);
        Screens.waitUntil("the tabs", () -> tabs.getChildCount() > position);
        tabs.getChildAt(position).performClick();
        Screens.waitUntil("tab " + position, () -> {
            // getFragmentAt is null until the pager has instantiated the page, and the adapter may
            // not be set yet, so both are checked before the view is read.
            Fragment page = pager.getAdapter() == null ? null : ((SubjectPagerAdapter) pager.getAdapter()).getFragmentAt(position);
            View view = page == null ? null : page.getView();
            return view != null && details.findViewById(R.id.progress_layout).getVisibility() == View.GONE
                    && (view.findViewById(R.id.grid_attendance).getVisibility() == View.VISIBLE
                    || view.findViewById(R.id.no_marks).getVisibility() == View.VISIBLE);
        });
        return ((SubjectPagerAdapter) pager.getAdapter()).getFragmentAt(position).getView();
    }

    private static List<String> cell(View page, int position) {
        GridView grid = page.findViewById(R.id.grid_attendance);
        return Screens.texts(grid.getAdapter().getView(position, null, grid));
    }

    private static int cells(View page) {
        return ((GridView) page.findViewById(R.id.grid_attendance)).getAdapter().getCount();
    }

    private static String sum(View page) {
        return ((TextView) page.findViewById(R.id.sum)).getText().toString();
    }

    @Test
    public void aSubjectShowsMarksPerTypeAndTermAndComesFromTheCacheOffline() {
        AttendanceActivity journal = open(App.login("student", "secret"));
        subjects(journal).performItemClick(null, 0, 0);
        AttendanceDetailsActivity details = Screens.follow(journal, AttendanceDetailsActivity.class);

        View lecture = tab(details, 0);
        assertEquals(Arrays.asList("Лекция - Серикова А.М.", "Практика - Серикова А.М."),
                Screens.texts(details.findViewById(R.id.sliding_tabs)));
        Spinner terms = details.findViewById(R.id.toolbar_spinner);
        assertEquals(Arrays.asList("Рубежный контроль 1", "Рубежный контроль 2"),
                Arrays.asList(terms.getItemAtPosition(0), terms.getItemAtPosition(1)));
        // In the first term the lecture has five dated cells totalling 27, and the first cell
        // holds a date and a mark.
        assertEquals(5, cells(lecture));
        assertEquals(Arrays.asList("02.09", "2"), cell(lecture, 0));
        assertEquals("Итого: 27", sum(lecture));

        // Picking the second term refills the same lecture page in place, so the wait is for its
        // cell count to reach 4, after which the total reads 6.
        choose(details, 1);
        Screens.waitUntil("the second term", () -> cells(lecture) == 4);
        assertEquals("Итого: 6", sum(lecture));
        assertEquals(Arrays.asList("28.10", "0"), cell(lecture, 2));
        View practice = tab(details, 1);
        assertEquals(View.VISIBLE, practice.findViewById(R.id.no_marks).getVisibility());

        // Offline, the journal, the subject and its lecture tab all return from cache with the
        // first term's five cells and a total of 27.
        App.offline(details);
        AttendanceActivity offline = open(details);
        subjects(offline).performItemClick(null, 0, 0);
        AttendanceDetailsActivity cached = Screens.follow(offline, AttendanceDetailsActivity.class);
        View cachedLecture = tab(cached, 0);
        assertEquals(5, cells(cachedLecture));
        assertEquals("Итого: 27", sum(cachedLecture));
    }
}
