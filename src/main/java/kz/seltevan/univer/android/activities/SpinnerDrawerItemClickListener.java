/*
 * Routes taps on the drawer list of screens that show a semester spinner;
 * NavDrawerActivity.setupDrawerWithState installs it. Positions 1 to 10 each start one activity,
 * and position 11 logs out through the same chain as DrawerItemClickListener: LogoutTask sends the
 * logout request in the background, then AccountRemoveTask removes the account, then LoginActivity
 * is started and the calling activity finished. Only the Attendance and Umkd entries mark their
 * intent with isMyIntent and keep the current screen when it is already of that type.
 */
package kz.seltevan.univer.android.activities;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

import app.net.api.ApiSender;

import kz.seltevan.univer.android.accounts.UserSessionManager;
import kz.seltevan.univer.android.app.AppContainer;

class SpinnerDrawerItemClickListener implements AdapterView.OnItemClickListener {

    final NavDrawerActivity drawerActivity;
    final Activity activity;

    SpinnerDrawerItemClickListener(NavDrawerActivity drawerActivity, Activity activity) {
        this.drawerActivity = drawerActivity;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        // Positions outside 1 to 11, including 0, fall to default and are ignored.
        switch (position) {
            case 1:
                // Here the News, Exam and Midterm screens always open as a fresh activity and the
                // current one is finished, even when it is already that screen.
                intent = new Intent(activity, NewsActivity.class);
                drawerActivity.startActivity(intent);
                drawerActivity.finish();
                break;
            case 2:
                intent = new Intent(activity, ScheduleActivity.class);
                drawerActivity.startActivity(intent);
                drawerActivity.finish();
                break;
            case 3:
                intent = new Intent(activity, ExamScheduleActivity.class);
                drawerActivity.startActivity(intent);
                drawerActivity.finish();
                break;
            case 4:
                intent = new Intent(activity, MidtermScheduleActivity.class);
                drawerActivity.startActivity(intent);
                drawerActivity.finish();
                break;
            case 5:
                intent = new Intent(activity, AttestationActivity.class);
                drawerActivity.startActivity(intent);
                drawerActivity.finish();
                break;
            case 6:
                intent = new Intent(activity, AttendanceActivity.class);
                // NavDrawerActivity.onNewIntent closes the drawer on this extra, which covers an
                // AttendanceActivity that is already open and is not finished below.
                intent.putExtra("isMyIntent", true);
                drawerActivity.startActivity(intent);
                if (activity instanceof AttendanceActivity) break;
                else drawerActivity.finish();
                break;
            case 7:
                intent = new Intent(activity, ProfileActivity.class);
                drawerActivity.startActivity(intent);
                drawerActivity.finish();
                break;
            case 8:
                intent = new Intent(activity, UmkdActivity.class);
                // Same pattern as Attendance: the extra lets an open UmkdActivity close its
                // drawer, and that screen is kept instead of finished.
                intent.putExtra("isMyIntent", true);
                drawerActivity.startActivity(intent);
                if (activity instanceof UmkdActivity) break;
                else drawerActivity.finish();
                break;
            case 9:
                intent = new Intent(activity, EServicesActivity.class);
                drawerActivity.startActivity(intent);
                drawerActivity.finish();
                break;
            case 10:
                intent = new Intent(activity, SettingsActivity.class);
                drawerActivity.startActivity(intent);
                drawerActivity.finish();
                break;
            case 11:
                UserSessionManager sessionManager = AppContainer.getInstance(activity).getSessionManager();
                // Without a current user nothing happens; otherwise the account to remove and the
                // login intent are prepared before any background work starts.
                String currentUser = sessionManager.getCurrentUser();
                if (currentUser != null) {
                    Account account = new Account(currentUser, "kz.seltevan.univer.android.accounts");
                    intent = new Intent(activity, LoginActivity.class);
                    new LogoutTask(this, sessionManager, account, intent).execute();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Sends the logout request off the UI thread and then chains AccountRemoveTask, so removal
     * always follows the request.
     */
    class LogoutTask extends AsyncTask<Void, Void, Void> {

        final SpinnerDrawerItemClickListener listener;
        final UserSessionManager sessionManager;
        final Account account;
        final Intent intent;

        LogoutTask(SpinnerDrawerItemClickListener listener, UserSessionManager sessionManager, Account account,
                   Intent intent) {
            this.listener = listener;
            this.sessionManager = sessionManager;
            this.account = account;
            this.intent = intent;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiSender apiSender = new ApiSender(listener.activity);
            // The outcome is ignored; a failed or unanswered request still leads to account
            // removal and the login screen.
            apiSender.sendRequestWithRetry("user/logout/", 2);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            new AccountRemoveTask(this).execute();
        }

        class AccountRemoveTask extends AsyncTask<Void, Void, Void> {

            final LogoutTask logoutTask;

            AccountRemoveTask(LogoutTask logoutTask) {
                this.logoutTask = logoutTask;
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Failures are caught and dropped so the flow still reaches onPostExecute and
                    // the login screen.
                    logoutTask.sessionManager.removeAccount(logoutTask.account,
                            logoutTask.listener.activity);
                } catch (Exception ignore) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Uses the listener's activity as context: it starts LoginActivity and then
                // finishes, so the login screen replaces the screen the drawer belonged to.
                logoutTask.listener.activity.startActivity(logoutTask.intent);
                logoutTask.listener.activity.finish();
            }
        }
    }
}
