/*
 * Checks the profile screen, drawer entry 7, in three cases. Online it must show the name, the
 * photo and twelve rows from the stub server, and offline the same again from the cache. With the
 * server down and nothing cached, it must show only an error. open waits for the progress overlay
 * to go, and assertProfile holds the full expected content, so the online and offline checks
 * compare the same things.
 */
package kz.seltevan.univer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kz.seltevan.univer.android.activities.ProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Rule
    public final App.Server server = new App.Server();

    private static ProfileActivity open(Activity from) {
        App.drawer(from, 7);
        ProfileActivity profile = Screens.follow(from, ProfileActivity.class);
        Screens.rowsChangeOnTheMainThread(profile.findViewById(R.id.list_profile), () -> { });
        // Only the overlay is awaited, because in the failing case no rows ever arrive.
        Screens.waitUntil("the profile", () -> profile.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        return profile;
    }

    private static List<String> row(Activity profile, int position) {
        ListView list = profile.findViewById(R.id.list_profile);
        return Screens.texts(list.getAdapter().getView(position, null, list));
    }

    /**
     * Rows 0 and 6 are one-text section headers, and the others are label and value pairs.
     */
    private static void assertProfile(ProfileActivity profile) {
        assertEquals("Иванов Иван Иванович", ((TextView) profile.findViewById(R.id.student_name)).getText().toString());
        assertNotNull(((ImageView) profile.findViewById(R.id.photo)).getDrawable());
        assertEquals(12, ((ListView) profile.findViewById(R.id.list_profile)).getCount());
        assertEquals(Arrays.asList("Обучение"), row(profile, 0));
        assertEquals(Arrays.asList("Факультет", "Информационные технологии"), row(profile, 1));
        assertEquals(Arrays.asList("Студент"), row(profile, 6));
        assertEquals(Arrays.asList("Фамилия", "Иванов"), row(profile, 7));
        assertEquals(Arrays.asList("Телефон", "+7 700 000 00 00"), row(profile, 11));
    }

    @Test
    public void theProfileShowsOnlineAndFromTheCacheOffline() {
        ProfileActivity profile = open(App.login("student", "secret"));
        // Online, the checks start only once all 12 rows are present.
        Screens.waitUntil("the rows", () -> ((ListView) profile.findViewById(R.id.list_profile)).getCount() == 12);
        assertProfile(profile);

        App.offline(profile);
        assertProfile(open(profile));
    }

    @Test
    public void anUnreachableServerWithNothingCachedHidesTheProfile() {
        Activity news = App.login("student", "secret");
        // The stub is stopped after login, so the session exists but the profile request fails,
        // and this test has cached no profile yet.
        server.stub.stop();

        ProfileActivity profile = open(news);

        // The failure is reported by a toast, and both the name block and the list are hidden
        // rather than shown empty.
        assertEquals("Нет соединения с сервером", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, profile.findViewById(R.id.student_info).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.list_profile).getVisibility());
    }
}
