/*
 * First step of the drawer logout: it sends the logout request in the background and, once that
 * ends, hands itself to a LoginRedirectTask, which removes the account and opens the login screen.
 */
package kz.seltevan.univer.android.activities;

import android.accounts.Account;
import android.content.Intent;
import android.os.AsyncTask;

import app.net.api.ApiSender;
import kz.seltevan.univer.android.accounts.UserSessionManager;

class LogoutTask extends AsyncTask<Void, Void, Void> {

    /**
     * These fields are package-visible because LoginRedirectTask reads them through its reference
     * to this task.
     */
    final NavItemClickListener listener;
    final UserSessionManager userSession;
    final Account account;
    final Intent intent;

    LogoutTask(NavItemClickListener listener, UserSessionManager userSession, Account account, Intent intent) {
        this.listener = listener;
        this.userSession = userSession;
        this.account = account;
        this.intent = intent;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The listener's activity is the request context. The returned value is discarded, so the
        // chain goes on without looking at the server's answer.
        new ApiSender(listener.activity).sendRequestWithRetry("user/logout/", 2);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Starting the next task here, on the UI thread, makes account removal happen only after
        // the logout request has finished.
        new LoginRedirectTask(this).execute();
    }
}
