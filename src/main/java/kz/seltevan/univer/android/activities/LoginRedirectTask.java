/*
 * Second step of the drawer logout: in the background it removes the account through the session
 * manager stored on the LogoutTask, then on the UI thread starts the stored login intent and
 * finishes the listener's activity.
 */
package kz.seltevan.univer.android.activities;

import android.os.AsyncTask;

class LoginRedirectTask extends AsyncTask<Void, Void, Void> {

    final LogoutTask logoutTask;

    LoginRedirectTask(LogoutTask logoutTask) {
        this.logoutTask = logoutTask;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Any exception is caught so that the redirect in onPostExecute still runs when the
            // removal fails.
            logoutTask.userSession.removeAccount(logoutTask.account, logoutTask.listener.activity);
        } catch (Exception e) {
            // a failed account removal is ignored
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        logoutTask.listener.activity.startActivity(logoutTask.intent);
        logoutTask.listener.activity.finish();
    }

}
