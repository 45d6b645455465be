/*
 * Second step of the splash logout: in the background it removes the account through the session
 * manager stored on the SplashLogoutTask, then on the UI thread it opens the login intent and
 * finishes the stored activity.
 */
package kz.seltevan.univer.android.activities;

import android.os.AsyncTask;

class SplashLoginRedirectTask extends AsyncTask<Void, Void, Void> {

    final SplashLogoutTask logoutTask;

    SplashLoginRedirectTask(SplashLogoutTask logoutTask) {
        this.logoutTask = logoutTask;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Exceptions are swallowed so that the redirect still happens when the removal fails.
            logoutTask.userSession.removeAccount(logoutTask.account, logoutTask.activity);
        } catch (Exception e) {
            // a failed account removal is ignored
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        logoutTask.activity.startActivity(logoutTask.intent);
        logoutTask.activity.finish();
    }
}
