package kz.seltevan.univer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kz.seltevan.univer.android.activities.LoginActivity;
import kz.seltevan.univer.android.activities.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutServerTheStartEndsOnLoginWithFallbacks() {
        System.setProperty("univer.api", "http://127.0.0.1:" + Screens.closedPort() + "/");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        LoginActivity login = Screens.follow(splash, LoginActivity.class);

        assertNotNull(login.findViewById(R.id.edit_login));
        assertEquals("Логин", ((EditText) login.findViewById(R.id.edit_login)).getHint().toString());
        assertEquals("Пароль", ((EditText) login.findViewById(R.id.edit_password)).getHint().toString());
        assertEquals("Университет", ((Spinner) login.findViewById(R.id.univer_spinner)).getSelectedItem());
        assertEquals("Русский", ((Spinner) login.findViewById(R.id.lang_spinner)).getSelectedItem());
    }
}
