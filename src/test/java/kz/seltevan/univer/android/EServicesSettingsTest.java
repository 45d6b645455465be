/*
 * Drives two drawer screens against the stub server that the App.Server rule starts for each test:
 * the e-services web page and the settings screen. The first test logs in and opens drawer entry
 * 9. It checks that the WebView loads the service-list URL with the session cookies copied into
 * CookieManager, that the progress overlay hides only after onPageFinished, and that a download
 * from the page reaches DownloadManager with the same cookies. The second test changes the
 * language preference and checks that settings restarts in English and that the drawer and the
 * next screen follow it.
 */
package kz.seltevan.univer.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.preference.ListPreference;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import kz.seltevan.univer.android.activities.EServicesActivity;
import kz.seltevan.univer.android.activities.NewsActivity;
import kz.seltevan.univer.android.activities.SettingsActivity;
import kz.seltevan.univer.android.app.AppContainer;

@RunWith(RobolectricTestRunner.class)
public class EServicesSettingsTest {
    /**
     * A fresh stub server per test; server.stub.address() is the base from which every expected
     * URL below is built.
     */
    @Rule
    public final App.Server server = new App.Server();

    @Test
    public void theServicesPageLoadsWithTheSessionAndItsDownloadsAreEnqueued() {
        Activity news = App.login("student", "secret");
        App.installDownloadsProvider(news);
        App.drawer(news, 9);
        EServicesActivity services = Screens.follow(news, EServicesActivity.class);
        WebView web = services.findViewById(R.id.main);
        Screens.waitUntil("the page", () -> shadowOf(web).getLastLoadedUrl() != null);

        // The web pages sit under the "u/1/" prefix, so the cookie lookup and the request paths
        // below are taken relative to this base.
        String base = server.stub.address() + "u/1/";
        assertEquals(base + "ssc/userServiceList/?culture=ru-RU", shadowOf(web).getLastLoadedUrl());
        List<String> cookies = AppContainer.getInstance(services).getCookieStore().getCookies();
        String webCookies = CookieManager.getInstance().getCookie(base);
        // Every cookie in the app's own store must appear in the WebView's cookie string, or the
        // page would load without the session.
        for (String cookie : cookies)
            assertTrue(webCookies, webCookies.contains(cookie));
        // Asking the stub directly with the same cookies returns the page body, and the first
        // root-relative link is cut out of it.
        String page = App.ask(server.stub, "ssc/userServiceList/?culture=ru-RU", cookies);
        assertTrue(page.contains("Справка с места учёбы"));
        // indexOf finds the first href="/ and adding 7 skips those seven characters, so the
        // substring runs from the path to the closing quote; the slash is left out because
        // address() already ends with one, as base shows.
        String form = server.stub.address() + page.substring(page.indexOf("href=\"/") + 7, page.indexOf("\"", page.indexOf("href=\"/") + 7));
        // The overlay is still up before onPageFinished, so the next step proves that this
        // callback is what hides it.
        assertEquals(View.VISIBLE, services.findViewById(R.id.progress_layout).getVisibility());

        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, services.findViewById(R.id.progress_layout).getVisibility());

        shadowOf(web).getDownloadListener().onDownloadStart(form, "agent",
                "attachment; filename=\"form1.txt\"", "application/octet-stream", 10);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) services.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(form, shadowOf(downloads.getRequest(0)).getUri().toString());
        // The request must carry the cookies joined with "; ", the Cookie header form, or the
        // download would be fetched without the session.
        assertTrue(shadowOf(downloads.getRequest(0)).getRequestHeaders().contains(new Pair<>("Cookie", String.join("; ", cookies))));
        // Removing base from form leaves the path relative to the web prefix, and fetching it with
        // the session returns the form document.
        assertTrue(App.ask(server.stub, form.substring(base.length()), cookies).startsWith("Заявление на справку"));
    }

    @Test
    public void anotherLanguageReopensTheSettingsAndReachesTheOtherScreens() {
        Activity news = App.login("student", "secret");
        App.drawer(news, 10);
        SettingsActivity settings = Screens.follow(news, SettingsActivity.class);
        ListPreference language = (ListPreference) settings.findPreference("pref_lang");
        assertArrayEquals(new CharSequence[]{"Русский", "English"}, language.getEntries());
        assertEquals("Русский", language.getSummary());
        assertEquals("Настройки", settings.getTitle().toString());

        // Setting the value fires the preference change, and the screen must finish and start a
        // new SettingsActivity instead of relabelling itself.
        language.setValue("en-US");
        SettingsActivity english = Screens.follow(settings, SettingsActivity.class);
        assertTrue(settings.isFinishing());
        assertEquals("Settings", english.getTitle().toString());
        assertEquals("English", ((ListPreference) english.findPreference("pref_lang")).getSummary());
        ListView drawer = english.findViewById(R.id.left_drawer);
        Screens.waitUntil("the drawer", () -> drawer.getAdapter() != null);
        // Row 0 of the drawer is the student header, so row 2 is the schedule entry, and its
        // English title shows that the new locale reached the drawer.
        assertEquals("Class schedule", ((TextView) drawer.getAdapter().getView(2, null, drawer).findViewById(R.id.title)).getText().toString());

        // Entry 1 opens the news, which checks that the language carries past the settings screen.
        App.drawer(english, 1);
        NewsActivity englishNews = Screens.follow(english, NewsActivity.class);
        assertEquals("News", englishNews.getTitle().toString());
    }
}
