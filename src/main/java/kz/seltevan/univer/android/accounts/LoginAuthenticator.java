package kz.seltevan.univer.android.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import kz.seltevan.univer.android.activities.LoginActivity;

/**
 * Custom authenticator for Android Account Manager.
 * Instantiated from {@link AuthenticationService}.
 *
 */
public class LoginAuthenticator extends AbstractAccountAuthenticator {
    private final Context mContext;


    LoginAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Opens activity that allows user to input login and password.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        // No account is created here; the response travels with the intent so the login screen can
        // complete the pending AccountManager request.
        final Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra("kz.seltevan.univer.android.accounts.ACCOUNT_TYPE", accountType);
        intent.putExtra("kz.seltevan.univer.android.accounts.AUTH_TYPE", authTokenType);
        // Marks this launch as adding an account; the other extras pass on the requested account
        // type and token type.
        intent.putExtra("kz.seltevan.univer.android.accounts.IS_ADDING_ACCOUNT", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        // A bundle holding only KEY_INTENT makes AccountManager start that activity instead of
        // treating the bundle as a finished result.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        // This and the overrides below return null, so callers get no confirmation, token, label,
        // feature answer or credential update from this authenticator.
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // This method is called to show edit activity for an account.
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // Called to request an access token for the specified account.
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Called to provide human-readable label for provided token type.
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // Called to query if the account supports certain feature.
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }
}
