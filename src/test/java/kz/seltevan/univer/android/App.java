package kz.seltevan.univer.android;

import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import java.io.IOException;

import org.robolectric.Robolectric;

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

    /** Starts the stand-in on a free loopback port and points the app at it. */
    public static StubServer startServer() {
        try {
            StubServer stub = StubServer.start(0);
            System.setProperty("univer.api", stub.address());
            return stub;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's start: the splash screen, followed to the screen it opens. */
    public static <T extends android.app.Activity> T start(Class<T> expected) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return Screens.follow(splash, expected);
    }

    /** Types the credentials on the login screen and taps the button. */
    public static void submit(LoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.edit_login)).setText(name);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** From the start to the news screen, logged in as the given student of the first university. */
    public static NewsActivity login(String name, String password) {
        LoginActivity login = start(LoginActivity.class);
        submit(login, name, password);
        NewsActivity news = Screens.follow(login, NewsActivity.class);
        assertNotNull(news);
        return news;
    }
}
