/*
 * Covers the login screen and the account it keeps in AccountManager under the TYPE account type.
 * The tests cover adding the account on good credentials, refusing wrong or blank input, the
 * authenticator's addAccount route, logout from three kinds of screens, and renewing an expired
 * session from the stored password. Each test talks to the stub server from the App.Server rule.
 * Many read the app's cookie store through AppContainer and replay the session with App.ask, so
 * server-side effects such as logout are checked directly.
 */
package kz.seltevan.univer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kz.seltevan.univer.android.accounts.AuthenticationService;
import kz.seltevan.univer.android.activities.AttestationActivity;
import kz.seltevan.univer.android.activities.LoginActivity;
import kz.seltevan.univer.android.activities.NewsActivity;
import kz.seltevan.univer.android.activities.ProfileActivity;
import kz.seltevan.univer.android.activities.SettingsActivity;
import kz.seltevan.univer.android.app.AppContainer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The account type the app registers; every count below filters by it.
     */
    private static final String TYPE = "kz.seltevan.univer.android.accounts";
    @Rule
    public final App.Server server = new App.Server();
    /**
     * Robolectric's AccountManager for the test application; accounts and passwords set through it
     * here are the ones the app reads.
     */
    private final AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());

    @Test
    public void rightCredentialsAddTheAccountAndTheNextStartGoesToTheNews() {
        App.login("student", "secret");

        Account[] added = accounts.getAccountsByType(TYPE);
        assertEquals(1, added.length);
        assertEquals("student", added[0].name);
        assertEquals("secret", accounts.getPassword(added[0]));
        assertEquals("student", AppContainer.getInstance(RuntimeEnvironment.getApplication()).getSessionManager().getCurrentUser());

        // A second start with the account present must skip the form and go straight to the news,
        // finishing the login screen.
        LoginActivity again = App.start(LoginActivity.class);
        Screens.follow(again, NewsActivity.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheTextForTheServersCode() {
        LoginActivity login = App.start(LoginActivity.class);
        App.submit(login, "student", "wrong");

        // A ProgressDialog is also an AlertDialog, so it is excluded to wait for the error dialog
        // itself.
        Screens.waitUntil("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Неверный логин или пароль", shadowOf(dialog).getMessage().toString());
        // A refused login must leave no account behind.
        assertEquals(0, accounts.getAccountsByType(TYPE).length);
    }

    @Test
    public void blankFieldsSendNothing() {
        LoginActivity login = App.start(LoginActivity.class);
        // Whitespace-only fields count as blank, so neither submit may show a dialog or start
        // another screen.
        App.submit(login, "student", "   ");
        App.submit(login, " ", "secret");
        Screens.waitUntil("idle", () -> true);

        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theSystemsAddAccountOpensLoginWhichRefusesASecondAccount() throws Exception {
        // The authenticator's binder checks that the caller holds this permission, so it is
        // granted before any call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        AuthenticationService service = Robolectric.setupService(AuthenticationService.class);
        // Binding with the AccountAuthenticator action returns the authenticator binder, which is
        // then called the way the system would call it.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                service.onBind(new Intent("android.accounts.AccountAuthenticator")));
        // A one-element array lets the anonymous callback hand its Bundle back to the test.
        Bundle[] result = new Bundle[1];
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) {
                result[0] = value;
            }

            public void onRequestContinued() {
            }

            public void onError(int code, String message) {
            }
        }, TYPE, null, null, null);
        // The result carries an intent that opens LoginActivity flagged as adding an account, not
        // as a plain login.
        Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("kz.seltevan.univer.android.accounts.IS_ADDING_ACCOUNT", false));

        // An account already exists when the intent is opened, so the screen must refuse to add a
        // second one and close.
        accounts.addAccountExplicitly(new Account("student", TYPE), "secret", null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

        assertEquals("Учётная запись уже добавлена", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }

    /** Logs out through the drawer's last entry; the server's session ends and login opens. */
    private void logOutFrom(Activity screen) {
        // The session is first shown to be alive ("code":0), so the "code":3 answer at the end
        // proves that logout ended it on the server.
        List<String> cookies = AppContainer.getInstance(screen).getCookieStore().getCookies();
        assertTrue(App.ask(server.stub, "student/profile/", cookies).contains("\"code\":0"));

        // Entry 11, after settings at 10, is logout.
        App.drawer(screen, 11);

        Screens.follow(screen, LoginActivity.class);
        // Logout finishes the current screen and also removes the stored account.
        assertTrue(screen.isFinishing());
        assertEquals(0, accounts.getAccountsByType(TYPE).length);
        assertEquals("{\"code\":3}", App.ask(server.stub, "student/profile/", cookies));
    }

    @Test
    public void logoutFromAPlainDrawerScreen() {
        logOutFrom(App.login("student", "secret"));
    }

    @Test
    public void logoutFromAScreenWithSemesters() {
        NewsActivity news = App.login("student", "secret");
        App.drawer(news, 5);
        logOutFrom(Screens.follow(news, AttestationActivity.class));
    }

    @Test
    public void logoutFromSettings() {
        NewsActivity news = App.login("student", "secret");
        App.drawer(news, 10);
        SettingsActivity settings = Screens.follow(news, SettingsActivity.class);
        // Logout goes through the drawer, so the test waits for the settings drawer's adapter
        // before tapping the entry.
        Screens.waitUntil("the drawer", () -> ((ListView) settings.findViewById(R.id.left_drawer)).getAdapter() != null);
        logOutFrom(settings);
    }

    @Test
    public void anExpiredSessionIsRenewedWithTheStoredPassword() {
        NewsActivity news = App.login("student", "secret");
        List<String> cookies = AppContainer.getInstance(news).getCookieStore().getCookies();
        // Logging out on the server behind the app's back leaves the app holding dead cookies.
        App.ask(server.stub, "user/logout/", cookies);

        App.drawer(news, 7);
        ProfileActivity profile = Screens.follow(news, ProfileActivity.class);

        Screens.waitUntil("the profile", () -> ((ListView) profile.findViewById(R.id.list_profile)).getCount() > 2);
        // New cookies mean the app logged in again with the stored password, and the account is
        // kept.
        assertFalse(cookies.equals(AppContainer.getInstance(news).getCookieStore().getCookies()));
        assertEquals(1, accounts.getAccountsByType(TYPE).length);
    }

    @Test
    public void aFailedRenewalRemovesTheAccountAndOpensLogin() {
        NewsActivity news = App.login("student", "secret");
        App.ask(server.stub, "user/logout/", AppContainer.getInstance(news).getCookieStore().getCookies());
        // With the stored password changed, the renewal login is refused by the server.
        accounts.setPassword(new Account("student", TYPE), "changed");

        App.drawer(news, 7);
        ProfileActivity profile = Screens.follow(news, ProfileActivity.class);

        Screens.follow(profile, LoginActivity.class);
        // After login opens, the test waits for the account to be removed instead of checking for
        // it at once.
        Screens.waitUntil("the account removed", () -> accounts.getAccountsByType(TYPE).length == 0);
    }
}
