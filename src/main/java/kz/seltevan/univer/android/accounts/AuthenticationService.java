package kz.seltevan.univer.android.accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * This is a service responsible for binding {@link LoginAuthenticator} to AccountManager.
 *
 */
public class AuthenticationService extends Service {
    // Instance field that stores the authenticator object
    private LoginAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        // onCreate runs before any bind, so the authenticator exists by the time AccountManager
        // binds here.
        mAuthenticator = new LoginAuthenticator(getApplicationContext());
    }
    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
