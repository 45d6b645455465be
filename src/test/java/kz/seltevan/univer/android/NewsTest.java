/*
 * Exercises the news screen and the navigation drawer shared by the app's screens. The drawer test
 * checks the student header and its saved photo, and that entries 1 to 10 start ten screens in a
 * fixed order. The other tests check that semesters come newest first and are kept in the database
 * and the object cache for offline use. They also check that news arrives in pages of 20, with the
 * next page loaded on scroll, stored for offline, and still reachable after the screen is
 * recreated. The last test checks that a tapped item opens its details.
 */
package kz.seltevan.univer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.data.db.UniverDatabase;
import kz.seltevan.univer.android.activities.AttendanceActivity;
import kz.seltevan.univer.android.activities.AttestationActivity;
import kz.seltevan.univer.android.activities.EServicesActivity;
import kz.seltevan.univer.android.activities.ExamScheduleActivity;
import kz.seltevan.univer.android.activities.LoginActivity;
import kz.seltevan.univer.android.activities.MidtermScheduleActivity;
import kz.seltevan.univer.android.activities.NewsActivity;
import kz.seltevan.univer.android.activities.NewsDetailsActivity;
import kz.seltevan.univer.android.activities.ProfileActivity;
import kz.seltevan.univer.android.activities.ScheduleActivity;
import kz.seltevan.univer.android.activities.SettingsActivity;
import kz.seltevan.univer.android.activities.UmkdActivity;
import kz.seltevan.univer.android.app.AppContainer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    @Rule
    public final App.Server server = new App.Server();

    private static ListView newsList(Activity news) {
        return news.findViewById(R.id.news_list);
    }

    /**
     * Builds a fresh row view from the adapter and reads one TextView of it by id.
     */
    private static String row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Calls the list's own scroll listener the way a user scroll would: a touch-scroll state, then
     * a scroll where the first visible item 15 plus 5 visible items reaches 20, the count of page
     * one, which is what must trigger the next page.
     */
    private static void scrollToTheEnd(ListView list) {
        AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        listener.onScroll(list, 15, 5, list.getCount());
    }

    @Test
    public void theDrawerShowsTheStudentAndOpensEachScreen() {
        NewsActivity news = App.login("student", "secret");
        ListView drawer = news.findViewById(R.id.left_drawer);
        Screens.waitUntil("the student in the drawer", () -> drawer.getAdapter() != null
                && "Иванов".equals(row(drawer, 0, R.id.last_name)));

        View header = drawer.getAdapter().getView(0, null, drawer);
        assertEquals(Arrays.asList("Иванов", "Иван", "Иванович"), Arrays.asList(row(drawer, 0, R.id.last_name),
                row(drawer, 0, R.id.first_name), row(drawer, 0, R.id.middle_name)));
        assertNotNull(((ImageView) header.findViewById(R.id.student_photo)).getDrawable());
        // The header photo is also written as a file in the app's files directory.
        assertTrue(new File(news.getFilesDir(), "studentPhoto.png").exists());
        assertEquals("Расписание занятий", row(drawer, 2, R.id.title));

        // Index position - 1 holds the screen for drawer entry position, because entry 0 is the
        // student header and opens nothing.
        Class<?>[] screens = {NewsActivity.class, ScheduleActivity.class, ExamScheduleActivity.class,
                MidtermScheduleActivity.class, AttestationActivity.class, AttendanceActivity.class,
                ProfileActivity.class, UmkdActivity.class, EServicesActivity.class, SettingsActivity.class};
        for (int position = 1; position <= 10; position++) {
            App.drawer(news, position);
            // Only the started intent is read and the screen is not followed, so news stays the
            // activity that drives the drawer in the next pass.
            Intent next = Screens.nextIntent(news);
            assertEquals(screens[position - 1].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void semestersComeNewestFirstAndAreKeptForOffline() {
        NewsActivity news = App.login("student", "secret");
        App.drawer(news, 5);
        AttestationActivity attestation = Screens.follow(news, AttestationActivity.class);
        Spinner spinner = attestation.findViewById(R.id.toolbar_spinner);
        Screens.semesters(attestation);

        // Newest first: autumn 2026, then spring 2025, then autumn 2025.
        List<String> expected = Arrays.asList("Осенний семестр 2026", "Весенний семестр 2025", "Осенний семестр 2025");
        assertEquals(expected, Arrays.asList(spinner.getItemAtPosition(0), spinner.getItemAtPosition(1), spinner.getItemAtPosition(2)));
        // The same list is stored in the database, and the offline screen below builds its spinner
        // from it.
        assertEquals(expected, new UniverDatabase(attestation).getSemesters());
        // "semNumbers" maps a spinner position to the semester's number within its year; autumn is
        // 1 and spring is 2, so positions 0, 1 and 2 give 1, 2, 1.
        HashMap<Integer, Integer> numbers = (HashMap<Integer, Integer>) AppContainer.getInstance(attestation).getObjectCache().load("semNumbers");
        assertEquals(Arrays.asList(1, 2, 1), Arrays.asList(numbers.get(0), numbers.get(1), numbers.get(2)));

        App.offline(attestation);
        // Offline, a different semester screen (entry 8) must still build its spinner from what
        // attestation stored.
        App.drawer(attestation, 8);
        UmkdActivity umkd = Screens.follow(attestation, UmkdActivity.class);
        Spinner offline = umkd.findViewById(R.id.toolbar_spinner);
        Screens.semesters(umkd);
        assertEquals("Весенний семестр 2025", offline.getItemAtPosition(1));
    }

    @Test
    public void newsPagesLoadOnScrollAndComeFromTheDatabaseOffline() {
        NewsActivity news = App.login("student", "secret");
        ListView list = newsList(news);
        // The stub holds 40 news items served newest first, so page one starts at №40 and, after
        // page two, index 39 ends with №1.
        Screens.waitUntil("page 1", () -> list.getCount() == 20);
        assertEquals("14", row(list, 0, R.id.news_day));
        assertEquals("12.26", row(list, 0, R.id.news_date));
        assertTrue(row(list, 0, R.id.news_header).startsWith("Открыт приём заявок на летнюю практику"));
        assertTrue(row(list, 0, R.id.news_header).endsWith("№40"));

        Screens.rowsChangeOnTheMainThread(list, () -> scrollToTheEnd(list));
        Screens.waitUntil("page 2", () -> list.getCount() == 40);
        assertTrue(row(list, 39, R.id.news_header).endsWith("№1"));

        App.offline(news);
        // A new start with the account present goes to the news, which is now fed from the
        // database.
        NewsActivity offline = Screens.follow(App.start(LoginActivity.class), NewsActivity.class);
        ListView cached = newsList(offline);
        Screens.waitUntil("page 1 from the database", () -> cached.getCount() == 20);
        assertTrue(row(cached, 0, R.id.news_header).endsWith("№40"));
        scrollToTheEnd(cached);
        Screens.waitUntil("page 2 from the database", () -> cached.getCount() == 40);
        // Index 20 is the first item of page two, which is №20, right after №21 at index 19.
        assertTrue(row(cached, 20, R.id.news_header).endsWith("№20"));
    }

    @Test
    public void aRecreatedScreenTakesTheNextPageFromTheServer() {
        NewsActivity news = App.login("student", "secret");
        Screens.waitUntil("page 1", () -> newsList(news).getCount() == 20);
        Bundle state = new Bundle();
        // onSaveInstanceState is protected, so it is called by reflection to get the bundle that a
        // real recreation would pass.
        ReflectionHelpers.callInstanceMethod(NewsActivity.class, news, "onSaveInstanceState",
                ReflectionHelpers.ClassParameter.from(Bundle.class, state));

        NewsActivity recreated = Robolectric.buildActivity(NewsActivity.class, news.getIntent()).setup(state).get();
        ListView list = newsList(recreated);
        // The recreated list shows page one at once from the saved state, and scrolling must then
        // fetch page two rather than start over.
        assertEquals(20, list.getCount());
        scrollToTheEnd(list);
        Screens.waitUntil("page 2", () -> list.getCount() == 40);
    }

    @Test
    public void tappingANewsItemOpensItsDetails() {
        NewsActivity news = App.login("student", "secret");
        ListView list = newsList(news);
        Screens.waitUntil("the news", () -> list.getCount() == 20);

        // Position 1 is the second item, which is news №39.
        list.performItemClick(null, 1, 1);
        NewsDetailsActivity details = Screens.follow(news, NewsDetailsActivity.class);

        assertEquals("12", ((TextView) details.findViewById(R.id.news_day)).getText().toString());
        assertEquals("12.26", ((TextView) details.findViewById(R.id.news_date)).getText().toString());
        assertEquals("Итоги научной конференции студентов№39",
                ((TextView) details.findViewById(R.id.news_header)).getText().toString());
        // The body is loaded as data with a base URL rather than from a URL, so it is read from
        // the shadow's last loadDataWithBaseURL call.
        String body = shadowOf((WebView) details.findViewById(R.id.news_details)).getLastLoadDataWithBaseURL().data;
        assertEquals("<p>Итоги научной конференции студентов. Подробности в деканате, сообщение №39.</p>", body);
    }
}
