/*
 * Keeps the name of the current user in a private preferences file in step with the accounts
 * AccountManager holds for this app's account type. getCurrentUser rewrites the stored name from
 * the accounts before reading it back, so its answer follows AccountManager rather than earlier
 * writes.
 */
package kz.seltevan.univer.android.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Provides basic interface to AccountManager API.
 *
 */
public class UserSessionManager {
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    private AccountManager accountManager;

    public UserSessionManager(Context context) {
        this.preferences = context.getSharedPreferences(
                "kz.seltevan.univer.android.USERS",
                Context.MODE_PRIVATE);
        this.editor = this.preferences.edit();
        this.editor.apply();
        this.accountManager = AccountManager.get(context);
    }

    public boolean hasAccounts() {
        return accountManager.getAccountsByType("kz.seltevan.univer.android.accounts").length != 0;
    }

    /**
     * With several accounts, the first one returned becomes the current user; with none, the
     * stored name is cleared and null comes back.
     */
    public String getCurrentUser() {
        Account[] accounts = accountManager.getAccountsByType("kz.seltevan.univer.android.accounts");
        if (accounts.length != 0) {
            setCurrentUser(accounts[0].name);
        } else {
            setCurrentUser(null);
        }
        return preferences.getString("kz.seltevan.univer.android.KEY_CURRENT_USER", null);
    }

    public void removeAccount(Account account, Activity activity) {
        // API 22 and later use the overload that takes an Activity. Callbacks are null, so the
        // call returns without waiting for the removal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            accountManager.removeAccount(account, activity, null, null);
        } else {
            accountManager.removeAccount(account, null, null);
        }
    }

    /**
     * commit writes synchronously, so a following getString already sees the new value.
     */
    public void setCurrentUser(String user) {
        editor.putString("kz.seltevan.univer.android.KEY_CURRENT_USER", user);
        editor.commit();
    }
}
