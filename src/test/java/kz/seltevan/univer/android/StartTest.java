/*
 * Starts the app at its login screen in three setups: with the API address on a port nothing
 * listens on, with the same address and unreadable cache files, and with a running StubServer.
 * Without the server the test checks the built-in hints and spinner choices. With the server it
 * checks that the university and language lists and the texts are loaded, cached to files, and
 * relabelled when the language changes.
 */
package kz.seltevan.univer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kz.seltevan.univer.android.activities.LoginActivity;
import univer.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutServerTheStartEndsOnLoginWithFallbacks() {
        // univer.api is set to a loopback port with no listener, so connections to that address
        // are refused.
        System.setProperty("univer.api", "http://127.0.0.1:" + Screens.closedPort() + "/");

        LoginActivity login = App.start(LoginActivity.class);

        assertNotNull(login.findViewById(R.id.edit_login));
        // These expected values are the fallback hint and choices shown when nothing could be
        // loaded.
        assertEquals("Логин", ((EditText) login.findViewById(R.id.edit_login)).getHint().toString());
        assertEquals("Пароль", ((EditText) login.findViewById(R.id.edit_password)).getHint().toString());
        assertEquals("Университет", ((Spinner) login.findViewById(R.id.univer_spinner)).getSelectedItem());
        assertEquals("Русский", ((Spinner) login.findViewById(R.id.lang_spinner)).getSelectedItem());
    }

    @Test
    public void unreadableCachedListsAndTextsAreTakenAsMissing() throws IOException {
        System.setProperty("univer.api", "http://127.0.0.1:" + Screens.closedPort() + "/");
        // Each cache file in the app's files directory gets a single byte 'x'. The test expects
        // the same fallbacks as with no cache at all.
        for (String cached : new String[]{"univers", "languages", "resource"})
            Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), cached).toPath(), new byte[]{'x'});

        LoginActivity login = App.start(LoginActivity.class);

        assertEquals("Логин", ((EditText) login.findViewById(R.id.edit_login)).getHint().toString());
        assertEquals("Университет", ((Spinner) login.findViewById(R.id.univer_spinner)).getSelectedItem());
        assertEquals("Русский", ((Spinner) login.findViewById(R.id.lang_spinner)).getSelectedItem());
    }

    @Test
    public void theStartLoadsUniversitiesAndTextsFromTheServer() {
        StubServer stub = App.startServer();
        try {
            LoginActivity login = App.start(LoginActivity.class);

            // A successful start writes all three cache files.
            for (String cached : new String[]{"univers", "languages", "resource"})
                assertTrue(cached, new File(login.getFilesDir(), cached).exists());
            Spinner universities = login.findViewById(R.id.univer_spinner);
            assertEquals(2, universities.getCount());
            assertEquals("Каспийский университет технологий", universities.getItemAtPosition(0));
            assertEquals("Северный аграрный университет", universities.getItemAtPosition(1));
            Spinner languages = login.findViewById(R.id.lang_spinner);
            assertEquals(2, languages.getCount());
            assertEquals("Русский", languages.getItemAtPosition(0));
            assertEquals("English", languages.getItemAtPosition(1));
            assertEquals("Логин студента", ((EditText) login.findViewById(R.id.edit_login)).getHint().toString());

            // Selecting position 1 picks English. The new labels appear only after looper frames
            // run, so the test polls for them rather than asserting at once.
            languages.setSelection(1);
            Screens.waitUntil("English labels", () -> "Sign in".contentEquals(
                    ((android.widget.Button) login.findViewById(R.id.login_button)).getText()));
            assertEquals("Student password", ((EditText) login.findViewById(R.id.edit_password)).getHint().toString());
        } finally {
            // Stopped in finally, so the stub's socket closes even when an assertion fails.
            stub.stop();
        }
    }
}
