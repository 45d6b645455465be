/*
 * Checks the exam and midterm schedule screens, reached by drawer entries 3 and 4, in three
 * states: rows loaded from the stub server, the same rows again after App.offline, and the empty
 * view for a second student who has no entries. open waits until a screen has settled, with either
 * rows or its empty view, so every assertion reads a finished screen. listAndOfflineCache runs the
 * same online-then-offline check for both screens and takes the expected first row as an argument.
 */
package kz.seltevan.univer.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kz.seltevan.univer.android.activities.ExamScheduleActivity;
import kz.seltevan.univer.android.activities.MidtermScheduleActivity;
import kz.seltevan.univer.android.activities.NewsActivity;

@RunWith(RobolectricTestRunner.class)
public class ExamScheduleTest {
    @Rule
    public final App.Server server = new App.Server();

    /** Opens the screen from the drawer and waits until its list or its empty view shows. */
    private static <T extends Activity> T open(Activity from, int entry, Class<T> type, int listId, int emptyId) {
        App.drawer(from, entry);
        T screen = Screens.follow(from, type);
        Screens.rowsChangeOnTheMainThread(screen.findViewById(listId), () -> { });
        // Waiting for the overlay alone would not show that data arrived; a row count above zero
        // ends the wait for a filled schedule, and the visible empty view ends it for an empty
        // one.
        Screens.waitUntil(type.getSimpleName(), () -> screen.findViewById(R.id.progress_layout).getVisibility() == View.GONE
                && (((ListView) screen.findViewById(listId)).getCount() > 0
                || screen.findViewById(emptyId).getVisibility() == View.VISIBLE));
        return screen;
    }

    private static List<String> row(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        // Screens.texts gives the row's texts in order, which are compared with the six strings of
        // the expected first row.
        return Screens.texts(list.getAdapter().getView(position, null, list));
    }

    private static void listAndOfflineCache(int entry, Class<? extends Activity> type, int listId, int emptyId, List<String> first) {
        NewsActivity news = App.login("student", "secret");
        Activity screen = open(news, entry, type, listId, emptyId);
        // The stub serves three entries per schedule for this student.
        assertEquals(3, ((ListView) screen.findViewById(listId)).getCount());
        assertEquals(first, row(screen, listId, 0));

        // After going offline the screen is opened again from itself, so the three rows can only
        // come from what the online load stored.
        App.offline(screen);
        Activity offline = open(screen, entry, type, listId, emptyId);
        assertEquals(3, ((ListView) offline.findViewById(listId)).getCount());
        assertEquals(first, row(offline, listId, 0));
    }

    @Test
    public void examsAreListedAndKeptForOffline() {
        listAndOfflineCache(3, ExamScheduleActivity.class, R.id.list_exam_schedule, R.id.no_exam_schedule,
                Arrays.asList("08.01.2027", "09:00", "Базы данных", "Письменный", "Серикова А.М.", "ФИТ | 204"));
    }

    @Test
    public void midtermsAreListedAndKeptForOffline() {
        listAndOfflineCache(4, MidtermScheduleActivity.class, R.id.list_midterm_schedule, R.id.no_midterm_schedule,
                Arrays.asList("14.10.2026", "10:00", "Базы данных", "Рубежный контроль 1", "Серикова А.М.", "ФИТ | 312"));
    }

    @Test
    public void emptySchedulesShowTheirTextOnlineAndOffline() {
        NewsActivity news = App.login("student2", "second");
        Activity exams = open(news, 3, ExamScheduleActivity.class, R.id.list_exam_schedule, R.id.no_exam_schedule);
        // The empty view is a group whose first child is the text holding the message.
        assertEquals("Расписание экзаменов пусто",
                ((TextView) ((android.view.ViewGroup) exams.findViewById(R.id.no_exam_schedule)).getChildAt(0)).getText().toString());
        Activity midterms = open(exams, 4, MidtermScheduleActivity.class, R.id.list_midterm_schedule, R.id.no_midterm_schedule);
        assertEquals(0, ((ListView) midterms.findViewById(R.id.list_midterm_schedule)).getCount());

        // Offline, both empty schedules must still show their empty views rather than a blank
        // list.
        App.offline(midterms);
        Activity offline = open(midterms, 3, ExamScheduleActivity.class, R.id.list_exam_schedule, R.id.no_exam_schedule);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.no_exam_schedule).getVisibility());
        offline = open(offline, 4, MidtermScheduleActivity.class, R.id.list_midterm_schedule, R.id.no_midterm_schedule);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.no_midterm_schedule).getVisibility());
    }
}
