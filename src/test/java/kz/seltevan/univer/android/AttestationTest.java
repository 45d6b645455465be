/*
 * Tests the attestation screen against a StubServer. It covers the header, credits and per-subject
 * rows for the current semester, a finished semester with GPA and letter grades, an empty
 * semester, and reopening offline from stored data. Screens open from drawer row 5 and count as
 * loaded once the progress view is gone and the semester info shows.
 */
package kz.seltevan.univer.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kz.seltevan.univer.android.activities.AttestationActivity;
import kz.seltevan.univer.android.activities.NewsActivity;

@RunWith(RobolectricTestRunner.class)
public class AttestationTest {
    @Rule
    public final App.Server server = new App.Server();

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void waitLoaded(Activity screen) {
        Screens.waitUntil("the attestation", () -> screen.findViewById(R.id.progress_layout).getVisibility() == View.GONE
                && screen.findViewById(R.id.semester_info).getVisibility() == View.VISIBLE);
    }

    private static AttestationActivity open(Activity from) {
        App.drawer(from, 5);
        AttestationActivity screen = Screens.follow(from, AttestationActivity.class);
        Screens.semesters(screen);
        // The wait for the year text comes before the load check, so the header is known to be
        // set.
        Screens.waitUntil("the header", () -> text(screen, R.id.year).length() > 0);
        waitLoaded(screen);
        return screen;
    }

    /** The student picks a semester of the other season in the toolbar spinner. */
    private static void choose(Activity screen, int position) {
        // The season label before the pick is kept so that the wait below ends only when a
        // semester of the other season shows. A pick within the same season would never satisfy
        // that wait.
        String season = text(screen, R.id.semester);
        Spinner semesters = screen.findViewById(R.id.toolbar_spinner);
        Screens.rowsChangeOnTheMainThread(screen.findViewById(R.id.list_attestation), () -> {
            Screens.frames(10);
            long now = SystemClock.uptimeMillis();
            semesters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            semesters.setSelection(position);
            Screens.frames(10);
        });
        Screens.waitUntil("the chosen semester", () -> !season.equals(text(screen, R.id.semester)));
        // The semester label can change before the rows and info arrive, so the load is awaited
        // again.
        waitLoaded(screen);
    }

    private static List<String> subject(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.list_attestation);
        return Screens.texts(list.getAdapter().getView(position, null, list));
    }

    @Test
    public void semestersShowSubjectsCreditsAndGpaAndComeFromTheDatabaseOffline() {
        AttestationActivity current = open(App.login("student", "secret"));
        assertEquals("(2 курс, 3 семестр)", text(current, R.id.course));
        assertEquals("Осенний семестр", text(current, R.id.semester));
        assertEquals("2026-2027 учебный год", text(current, R.id.year));
        assertEquals("Освоено кредитов - 17", text(current, R.id.credits));
        assertEquals(4, ((ListView) current.findViewById(R.id.list_attestation)).getCount());
        // This row yields six texts, in adapter order: name, credit, RK1, midterm, RK2 and result.
        // A finished subject below yields all ten.
        assertEquals(Arrays.asList("Базы данных", "5", "92", "88", "90", "0"), subject(current, 0));

        choose(current, 1);
        assertEquals("Весенний семестр", text(current, R.id.semester));
        assertEquals("2025-2026 учебный год", text(current, R.id.year));
        assertEquals("3.27", text(current, R.id.gpa));
        assertEquals(Arrays.asList("Программирование на Java", "5", "98", "96", "97", "95", "96", "4.0", "A", "Отлично"),
                subject(current, 1));

        choose(current, 2);
        // The third semester has no subjects, so no_lessons replaces the list and the credit and
        // GPA lines are hidden.
        assertEquals(View.VISIBLE, current.findViewById(R.id.no_lessons).getVisibility());
        assertEquals(View.GONE, current.findViewById(R.id.credits).getVisibility());
        assertEquals(View.GONE, current.findViewById(R.id.gpa_layout).getVisibility());
        assertEquals(0, ((ListView) current.findViewById(R.id.list_attestation)).getCount());

        // Offline, the screen is reopened from the current one and rebuilt from stored data,
        // including the previous semester's GPA and first subject.
        App.offline(current);
        AttestationActivity offline = open(current);
        assertEquals("Освоено кредитов - 17", text(offline, R.id.credits));
        assertEquals(4, ((ListView) offline.findViewById(R.id.list_attestation)).getCount());
        choose(offline, 1);
        assertEquals("3.27", text(offline, R.id.gpa));
        assertEquals("Математический анализ", subject(offline, 0).get(0));
    }
}
