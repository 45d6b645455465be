/*
 * Drives the app in Robolectric tests from its launch screen against a StubServer. The Server rule
 * starts a stub for each test and stops it afterwards, and startServer publishes the stub's
 * address in the univer.api system property. start, submit and login walk through the splash and
 * login screens to the news screen. The other helpers act on a running screen: tapping a drawer
 * row, turning the network off, registering a downloads provider, or querying the stub with a
 * session's cookies.
 */
package kz.seltevan.univer.android;

import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.rules.ExternalResource;

import kz.seltevan.univer.android.activities.LoginActivity;
import kz.seltevan.univer.android.activities.NewsActivity;
import kz.seltevan.univer.android.activities.SplashActivity;
import univer.stub.StubServer;

/**
 * Test helper: runs the app from its start against the university server stand-in.
 */
public final class App {

    private App() {
    }

    /** The stand-in for a test: started before it, stopped after it. */
    public static final class Server extends ExternalResource {
        public StubServer stub;

        @Override
        protected void before() {
            // Kept in a public field so that a test can reach the running stub.
            stub = startServer();
        }

        @Override
        protected void after() {
            stub.stop();
        }
    }

    /** Starts the stand-in on a free loopback port and points the app at it. */
    public static StubServer startServer() {
        try {
            // Port 0 lets the system choose a free port, which address() then includes.
            StubServer stub = StubServer.start(0);
            System.setProperty("univer.api", stub.address());
            return stub;
        } catch (IOException e) {
            // An I/O failure fails the test at once rather than leaving the later steps without a
            // server.
            throw new AssertionError(e);
        }
    }

    /** The app's start: the splash screen, followed to the screen it opens. */
    public static <T extends android.app.Activity> T start(Class<T> expected) {
        SplashActivity splash = Screens.open(SplashActivity.class, null);
        return Screens.follow(splash, expected);
    }

    /** Taps the drawer entry at the given list position (0 is the student header). */
    public static void drawer(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.left_drawer);
        // The click goes through the list's item click listener with no row view, and the position
        // is also passed as the id.
        list.performItemClick(null, position, position);
    }

    /** The system reports no connected network from now on. */
    public static void offline(Context context) {
        // Only the shadow's active network is cleared, so isNetworkAvailable returns false from
        // this point on.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The system's download provider is there and enabled, as on a device. */
    public static void installDownloadsProvider(Context context) {
        android.content.pm.PackageInfo provider = new android.content.pm.PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        provider.applicationInfo = new android.content.pm.ApplicationInfo();
        provider.applicationInfo.packageName = provider.packageName;
        shadowOf(context.getPackageManager()).installPackage(provider);
    }

    /** Asks the stand-in directly, as the given session (the three stored cookies). */
    public static String ask(StubServer stub, String path, List<String> cookies) {
        try {
            // The path is appended after u/1/ of the stub's address, so "x" becomes address +
            // "u/1/x". Cookies are joined with "; ", so ["a=1", "b=2"] becomes "a=1; b=2".
            HttpURLConnection con = (HttpURLConnection) new URL(stub.address() + "u/1/" + path).openConnection();
            con.setRequestProperty("Cookie", String.join("; ", cookies));
            con.setRequestMethod("POST");
            // Reading the input stream sends the request. An error status throws IOException,
            // which is turned into an AssertionError below.
            try (InputStream in = con.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Types the credentials on the login screen and taps the button. */
    public static void submit(LoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.edit_login)).setText(name);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** From the start to the news screen, once loaded, logged in as the given student of the first university. */
    public static NewsActivity login(String name, String password) {
        LoginActivity login = start(LoginActivity.class);
        submit(login, name, password);
        NewsActivity news = Screens.follow(login, NewsActivity.class);
        // Fails here if the login screen never led to the news screen.
        assertNotNull(news);
        // the news load is the last of the work the screen starts
        Screens.waitUntil("the news", () -> ((ListView) news.findViewById(R.id.news_list)).getCount() > 0);
        return news;
    }
}
