/*
 * A single Robolectric test that starts a StubServer, logs in from the launch screen and then
 * visits nine drawer screens from the news screen, printing the visible texts of each. The intent
 * from each drawer tap is opened by its class name. Each screen is given time to load and is laid
 * out at 1080 by 1920 before its texts are read. The stub is stopped in the finally block even if
 * a screen fails.
 */
package kz.seltevan.univer.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kz.seltevan.univer.android.activities.LoginActivity;
import kz.seltevan.univer.android.activities.NewsActivity;
import univer.stub.StubServer;

/**
 * The README's start command: the university server stand-in, then the app from its launcher
 * activity under Robolectric, printing each screen it reaches and the texts shown on it. It logs
 * in with the login and password given as -Dlogin and -Dpassword (a student of the stand-in), then
 * opens each screen of the drawer from the news.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() {
        StubServer stub = App.startServer();
        System.out.println("University server stand-in at " + stub.address());
        try {
            LoginActivity login = App.start(LoginActivity.class);
            show(login);
            App.submit(login, System.getProperty("login", "student"), System.getProperty("password", "secret"));
            NewsActivity news = Screens.follow(login, NewsActivity.class);
            Screens.waitUntil("the news", () -> ((ListView) news.findViewById(R.id.news_list)).getCount() > 0);
            show(news);
            // every other screen of the drawer, from the news
            for (int entry = 2; entry <= 10; entry++) {
                App.drawer(news, entry);
                Intent intent = Screens.nextIntent(news);
                // The screen is built from the intent the news screen tried to start, so it
                // receives that intent's extras. A class missing from the app fails the run.
                Activity screen = Screens.open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                settle(screen);
                show(screen);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            stub.stop();
        }
    }

    /** Lets a screen load: until its progress view goes, or a few seconds (a web page never finishes here). */
    private static void settle(Activity screen) {
        for (int round = 0; round < 400; round++) {
            View progress = screen.findViewById(R.id.progress_layout);
            // At least 31 rounds run before the loop may stop, so a progress view that appears a
            // moment late is still caught. At most 400 rounds run, about 2 s of sleeping.
            if (round > 30 && (progress == null || progress.getVisibility() != View.VISIBLE)) return;
            Screens.frames(1);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void show(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Measured and laid out at a fixed phone size so that views have bounds before their texts
        // are collected.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        for (String text : Screens.texts(root))
            System.out.println("  " + text.replace('\n', ' '));
    }
}
