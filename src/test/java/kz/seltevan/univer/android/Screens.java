/*
 * Opens app screens under Robolectric by building each activity and then running its first frames
 * on the paused main looper. AsyncTask work is routed to one shared daemon thread (Background),
 * which can hold tasks back while a screen is set up and release them afterwards. That executor is
 * kept in static state and is made again whenever the test application instance changes.
 * Navigation follows the intents a screen starts (nextIntent, follow). waitUntil and frames
 * advance the looper clock in 16 ms steps until the UI settles, and texts reads what is visible
 * for assertions.
 */
package kz.seltevan.univer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helper: drives the app's screens the way the app itself joins them, by following the
 * intents each screen starts, and waits for background work to show.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * Runs AsyncTasks one at a time, as AsyncTask.execute does, but can hold them back while a
     * screen comes up: on a device a screen draws its first frame long before a network answer
     * arrives, while under Robolectric's clock an answer could otherwise come first.
     */
    private static final class Background implements Executor {
        /**
         * A single thread runs tasks strictly in the order they were submitted. It is a daemon
         * thread, so a task still blocked when a test ends does not keep the JVM alive.
         */
        private final ExecutorService serial = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "app-background");
            thread.setDaemon(true);
            return thread;
        });
        /**
         * When null, tasks go straight to serial. When not null, they are collected here in
         * arrival order until release.
         */
        private List<Runnable> held;

        @Override
        public synchronized void execute(Runnable task) {
            // Synchronized with hold and release, so a task cannot be added to a list that release
            // has already taken.
            if (held != null) held.add(task);
            else serial.execute(task);
        }

        synchronized void hold() {
            held = new ArrayList<>();
        }

        synchronized void release() {
            // In this class every release follows a hold, in open and rowsChangeOnTheMainThread.
            List<Runnable> tasks = held;
            held = null;
            // Held tasks are queued in arrival order. A task submitted during this loop waits on
            // the lock and lands behind them in serial.
            tasks.forEach(serial::execute);
        }
    }

    /**
     * The executor stays alive across calls within one test; rowsChangeOnTheMainThread reuses the
     * one open created.
     */
    private static Background background;
    /**
     * Compared by identity: Robolectric gives each test a fresh application, so a different
     * instance means a new test.
     */
    private static Object backgroundOwner;

    /** Brings up the activity and its first frames, then lets the work it started run. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // one executor per test, so work a test leaves behind can't hold up the next
        if (backgroundOwner != RuntimeEnvironment.getApplication()) {
            background = new Background();
            backgroundOwner = RuntimeEnvironment.getApplication();
        }
        Background background = Screens.background;
        // From here on, AsyncTasks are handed to this executor rather than to Robolectric's own.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Held before the activity is built, so tasks started in onCreate or onResume wait until
        // the first frames are done.
        background.hold();
        T activity;
        try {
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // 100 ms of looper time is about six 16 ms frames, enough to run layout and the
            // callbacks that layout posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } finally {
            // Done in finally, so a failing setup still lets the held tasks go and the next hold
            // starts from an empty list.
            background.release();
        }
        return activity;
    }

    /**
     * Runs the action, holding back the background work it starts, then lets that work end
     * without running the main looper, as when a frame comes before the screen hears of the result:
     * the list must still hold the rows it was last told of.
     */
    public static void rowsChangeOnTheMainThread(AdapterView<?> list, Runnable action) {
        // Uses the static executor, so open must already have run in the same test.
        background.hold();
        try {
            action.run();
        } finally {
            background.release();
        }
        // serial runs tasks in order, so this latch task finishes only after every released task
        // has finished. The main looper is not run meanwhile.
        CountDownLatch done = new CountDownLatch(1);
        background.execute(done::countDown);
        try {
            assertTrue("the background work", done.await(30, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The list's own count is what it was last told, while the adapter's count reflects its
        // current data. A mismatch means the background work changed the adapter's rows without
        // going through the main thread.
        assertEquals("rows changed off the main thread", list.getCount(), list.getAdapter().getCount());
    }

    /** Runs the main looper, a frame at a time, until the condition holds; fails after about 30 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // Each round advances 16 ms of looper time and sleeps 5 ms of real time. The limit of 6000
        // rounds gives roughly 30 s of wall time, excluding the time the condition itself takes.
        for (int round = 0; ; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) return;
            if (round > 6000) throw new AssertionError("timed out waiting for " + what);
            try {
                // The looper clock is simulated and does not wait for the background thread, so a
                // real sleep gives that thread time to progress.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the toolbar spinner holds the semesters and the screen listens to it. */
    public static void semesters(Activity screen) {
        android.widget.Spinner spinner = screen.findViewById(R.id.toolbar_spinner);
        // Both conditions are needed: the adapter must be the app's title adapter, and it must
        // hold the three semesters these tests expect.
        waitUntil("the semesters", () -> spinner.getAdapter() instanceof app.adapters.TitleSpinnerAdapter
                && spinner.getCount() == 3);
        // The extra frames let the spinner deliver its posted first selection before a test
        // changes it.
        frames(10);
    }

    /** Runs the given number of frames, so what a layout posted (a spinner's first selection) is done. */
    public static void frames(int count) {
        for (int i = 0; i < count; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Waits for the next activity the given one starts and returns its intent. */
    public static Intent nextIntent(Activity from) {
        // A one-element array lets the lambda keep the intent. getNextStartedActivity removes it
        // from the shadow's queue, so it has to be stored the moment it is seen.
        Intent[] next = new Intent[1];
        waitUntil("an activity started by " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Follows the next started activity, which must be of the given class, and brings it up. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = nextIntent(from);
        // Only explicit intents pass this check, since the component's class name is compared with
        // the expected activity.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return open(expected, intent);
    }

    /** The texts (or, where empty, the hints) of every visible TextView under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Any view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Text wins over hint: a view whose text is empty contributes its hint in brackets, e.g.
        // "[Логин]". A view with empty text and no hint adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        else if (view instanceof TextView && ((TextView) view).getHint() != null)
            out.add("[" + ((TextView) view).getHint() + "]");
        // Depth first, parent before children, with children in index order; this is the layout
        // order the tests compare against.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    public static List<String> texts(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails the test if the activity's layout has no view with that id.
        assertNotNull(view);
        return texts(view);
    }

    /** A loopback port that nothing listens on. */
    public static int closedPort() {
        // Port 0 lets the system pick a free port. try-with-resources closes the socket on return,
        // so nothing is left listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
