/*
 * Tests the UMKD screens end to end against the stub server that the App.Server rule provides for
 * each test. The helpers chain Screens calls: open logs in and follows drawer item 8 to the
 * subject list, details taps a subject and follows to its files, and files selects a teacher tab
 * and waits for its page. The tests cover switching semesters, per-teacher file details and empty
 * states, and a download that waits for the storage permission and carries the session cookies.
 */
package kz.seltevan.univer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import app.adapters.TeacherPagerAdapter;
import kz.seltevan.univer.android.activities.UmkdActivity;
import kz.seltevan.univer.android.activities.UmkdDetailsActivity;
import kz.seltevan.univer.android.app.AppContainer;

@RunWith(RobolectricTestRunner.class)
public class UmkdTest {
    @Rule
    public final App.Server server = new App.Server();

    private static ListView subjects(Activity screen) {
        return screen.findViewById(R.id.list_umkd);
    }

    private static UmkdActivity open() {
        Activity news = App.login("student", "secret");
        // follow asserts that this drawer item starts UmkdActivity.
        App.drawer(news, 8);
        UmkdActivity screen = Screens.follow(news, UmkdActivity.class);
        Screens.semesters(screen);
        // The test waits for both the end of loading and the expected three subjects.
        Screens.waitUntil("the subjects", () -> screen.findViewById(R.id.progress_layout).getVisibility() == View.GONE
                && subjects(screen).getCount() == 3);
        return screen;
    }

    private static UmkdDetailsActivity details(UmkdActivity umkd, int subject) {
        // The view argument is null, and the position and id are both the subject's index.
        subjects(umkd).performItemClick(null, subject, subject);
        UmkdDetailsActivity details = Screens.follow(umkd, UmkdDetailsActivity.class);
        // This waits only for loading to end; the screen may then show tabs or the empty screen,
        // as emptyText checks.
        Screens.waitUntil("the files", () -> details.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        return details;
    }

    private static ExpandableListView files(UmkdDetailsActivity details, int tab) {
        ViewPager pager = details.findViewById(R.id.viewpager);
        // Child 0 of the sliding tabs is the strip that holds one view per tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) details.findViewById(R.id.sliding_tabs)).getChildAt(0);
        Screens.waitUntil("the tabs", () -> tabs.getChildCount() > tab);
        tabs.getChildAt(tab).performClick();
        // Pager pages are made lazily. The wait lasts until the tab's fragment exists, has a view,
        // and has at least one group in its list, so a tab with no files would time out here.
        Screens.waitUntil("tab " + tab, () -> {
            Fragment page = ((TeacherPagerAdapter) pager.getAdapter()).getCachedFragment(tab);
            return page != null && page.getView() != null
                    && ((ExpandableListView) page.getView().findViewById(R.id.list_umkd)).getExpandableListAdapter().getGroupCount() > 0;
        });
        // Looked up again because the lambda's result is not kept.
        return ((TeacherPagerAdapter) pager.getAdapter()).getCachedFragment(tab).getView().findViewById(R.id.list_umkd);
    }

    private static String emptyText(UmkdDetailsActivity details) {
        assertEquals(View.VISIBLE, details.findViewById(R.id.empty_screen).getVisibility());
        return ((TextView) details.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void subjectsPerSemester() {
        UmkdActivity umkd = open();
        assertEquals(Arrays.asList("Базы данных", "Обязательная"),
                Screens.texts(subjects(umkd).getAdapter().getView(0, null, subjects(umkd))));

        Spinner semesters = umkd.findViewById(R.id.toolbar_spinner);
        // The spinner's first selection runs first, then a touch down and the new selection, as a
        // user tap would produce. The helper then asserts that the list's rows were not changed
        // off the main thread.
        Screens.rowsChangeOnTheMainThread(subjects(umkd), () -> {
            Screens.frames(10);
            long now = SystemClock.uptimeMillis();
            semesters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            semesters.setSelection(1);
            Screens.frames(10);
        });
        Screens.waitUntil("spring's subjects", () -> subjects(umkd).getCount() == 1);
        assertEquals("Программирование на Java", Screens.texts(subjects(umkd).getAdapter().getView(0, null, subjects(umkd))).get(0));

        // The third semester has no subjects, so the test expects the no_subjects view and an
        // empty list.
        semesters.setSelection(2);
        Screens.waitUntil("no subjects", () -> umkd.findViewById(R.id.no_subjects).getVisibility() == View.VISIBLE);
        assertEquals(0, subjects(umkd).getCount());
    }

    @Test
    public void aSubjectListsEachTeachersFilesWithTheirDetails() {
        UmkdActivity umkd = open();
        UmkdDetailsActivity details = details(umkd, 0);

        ExpandableListView first = files(details, 0);
        assertEquals(Arrays.asList("Преподаватель: Серикова А.М.", "Преподаватель: Петров И.Н."),
                Screens.texts(details.findViewById(R.id.sliding_tabs)));
        assertEquals(2, first.getExpandableListAdapter().getGroupCount());
        assertEquals("lecture1_relational_model.pdf", first.getExpandableListAdapter().getGroup(1));
        // Children 0 to 5 of the first file hold its description, type, language, size, upload
        // date and download count.
        List<Object> children = Arrays.asList(first.getExpandableListAdapter().getChild(0, 0),
                first.getExpandableListAdapter().getChild(0, 1), first.getExpandableListAdapter().getChild(0, 2),
                first.getExpandableListAdapter().getChild(0, 3), first.getExpandableListAdapter().getChild(0, 4),
                first.getExpandableListAdapter().getChild(0, 5));
        assertEquals(Arrays.asList("Описание: Силлабус дисциплины", "Тип: Силлабус", "Язык: русский", "Размер: 57 B",
                "Дата загрузки: 01.09.2026", "Скачано: 12"), children);
        assertEquals("lab1_sql.docx", files(details, 1).getExpandableListAdapter().getGroup(0));

        // Subjects 1 and 2 both end on the empty screen, with different messages.
        assertEquals("Вы не зарегистрированы на эту дисциплину", emptyText(details(umkd, 1)));
        assertEquals("Файлы не загружены", emptyText(details(umkd, 2)));
    }

    /** Taps the download button of the first file. */
    private static void tapDownload(UmkdDetailsActivity details) {
        ExpandableListView list = files(details, 0);
        // The group row is built directly with a null convertView, so the click goes to a fresh
        // row rather than one laid out on screen.
        View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        group.findViewById(R.id.download).performClick();
    }

    private void assertEnqueued(UmkdDetailsActivity details, int count) {
        DownloadManager manager = (DownloadManager) details.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        // The count is the total number of requests made so far, and the newest one sits at index
        // count - 1.
        assertEquals(count, shadow.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(count - 1));
        // The expected URL is the stub's base address plus the download path of the first file.
        String url = server.stub.address() + "u/1/student/umkd/get/9001/501/2026/1/";
        assertEquals(url, request.getUri().toString());
        assertEquals("syllabus_db.pdf", request.getTitle().toString());
        List<String> cookies = AppContainer.getInstance(details).getCookieStore().getCookies();
        // The request must carry a Cookie header holding the cookie store's cookies joined with ";
        // ".
        assertTrue(request.getRequestHeaders().contains(new Pair<>("Cookie", String.join("; ", cookies))));
        // The test fetches the same path with the same cookies and expects the file's content,
        // showing those cookies carry a live session.
        assertEquals("Силлабус: базы данных, 15 недель.", App.ask(server.stub, url.substring(url.indexOf("student/")), cookies));
    }

    @Test
    public void aFileDownloadsWithTheSessionAfterThePermission() {
        App.installDownloadsProvider(RuntimeEnvironment.getApplication());
        UmkdDetailsActivity details = details(open(), 0);

        // The first tap, without the permission, must ask for WRITE_EXTERNAL_STORAGE and not yet
        // enqueue anything.
        tapDownload(details);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(details).getLastRequestedPermission().requestedPermissions[0]);
        // The test answers the request itself with request code 0 and GRANTED, and the download is
        // then expected to be enqueued.
        details.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEnqueued(details, 1);

        // With the permission now granted to the app, the next tap is expected to add a second
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapDownload(details);
        assertEnqueued(details, 2);
    }
}
