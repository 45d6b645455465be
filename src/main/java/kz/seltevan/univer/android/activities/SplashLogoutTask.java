/*
 * First step of the splash logout: it posts the logout request in the background, then hands
 * itself to a SplashLoginRedirectTask, whose account removal and redirect read this task's fields.
 */
package kz.seltevan.univer.android.activities;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import app.net.api.ApiSender;
import kz.seltevan.univer.android.accounts.UserSessionManager;

class SplashLogoutTask extends AsyncTask<Void, Void, Void> {

    /**
     * The request context, and later the host that starts the login intent and is finished.
     */
    final Activity activity;
    final UserSessionManager userSession;
    final Account account;
    final Intent intent;

    SplashLogoutTask(SplashActivity splashActivity, Activity activity, UserSessionManager userSession, Account account, Intent intent) {
        this.activity = activity;
        this.userSession = userSession;
        this.account = account;
        this.intent = intent;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The response is not read, and the chain goes on once the request returns.
        new ApiSender(activity).sendRequestWithRetry("user/logout/", 2);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Starting the next step from onPostExecute makes account removal happen only after the
        // logout request has ended.
        new SplashLoginRedirectTask(this).execute();
    }
}
