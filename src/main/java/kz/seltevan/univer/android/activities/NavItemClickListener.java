/*
 * Turns a click on a navigation drawer row into navigation. Positions 1 to 10 each open one
 * screen, 11 starts the logout chain, and any other position does nothing. Screens are started,
 * and the settings screen is finished, through settingsActivity, while activity is the intent
 * context. For news, exam schedule and midterm schedule the intent carries isMyIntent set to true,
 * and the settings screen stays open when the host activity already is the target's class.
 */
package kz.seltevan.univer.android.activities;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import kz.seltevan.univer.android.accounts.UserSessionManager;
import kz.seltevan.univer.android.app.AppContainer;

class NavItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Starts every target screen and is the screen that gets finished after navigation.
     */
    final SettingsActivity settingsActivity;
    /**
     * Used as the context of each intent and for the instanceof checks. The logout tasks also use
     * it as the API context and as the host for the redirect.
     */
    final Activity activity;

    NavItemClickListener(SettingsActivity settingsActivity, Activity activity){
        this.settingsActivity = settingsActivity;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Intent intent;
        // The position is the row index in the drawer list. Row 0 and any row past 11 match no
        // case.
        switch (position) {
            case 1: // news
                intent = new Intent(activity, NewsActivity.class);
                intent.putExtra("isMyIntent",true);
                settingsActivity.startActivity(intent);
                // Finishing is skipped when the host activity is itself a NewsActivity. Otherwise
                // the settings screen closes once the new one is started.
                if (!(activity instanceof NewsActivity)){
                    settingsActivity.finish();
                }
                break;
            // Schedule, attestation, attendance, profile, umkd, eservices and settings always
            // finish the settings screen after starting their target, and they add no extra.
            case 2: // schedule
                intent = new Intent(activity, ScheduleActivity.class);
                settingsActivity.startActivity(intent);
                settingsActivity.finish();
                break;
            case 3: // exam schedule
                intent = new Intent(activity, ExamScheduleActivity.class);
                intent.putExtra("isMyIntent",true);
                settingsActivity.startActivity(intent);
                if (!(activity instanceof ExamScheduleActivity)){
                    settingsActivity.finish();
                }
                break;
            case 4: // midterm schedule
                intent = new Intent(activity, MidtermScheduleActivity.class);
                intent.putExtra("isMyIntent",true);
                settingsActivity.startActivity(intent);
                if (!(activity instanceof MidtermScheduleActivity)){
                    settingsActivity.finish();
                }
                break;
            case 5: // attestation
                intent = new Intent(activity, AttestationActivity.class);
                settingsActivity.startActivity(intent);
                settingsActivity.finish();
                break;
            case 6: // attendance
                intent = new Intent(activity, AttendanceActivity.class);
                settingsActivity.startActivity(intent);
                settingsActivity.finish();
                break;
            case 7: // profile
                intent = new Intent(activity, ProfileActivity.class);
                settingsActivity.startActivity(intent);
                settingsActivity.finish();
                break;
            case 8: // umkd
                intent = new Intent(activity, UmkdActivity.class);
                settingsActivity.startActivity(intent);
                settingsActivity.finish();
                break;
            case 9: // eservices
                intent = new Intent(activity, EServicesActivity.class);
                settingsActivity.startActivity(intent);
                settingsActivity.finish();
                break;
            // Choosing settings from the settings screen starts a fresh SettingsActivity and
            // finishes this one.
            case 10: // settings
                intent = new Intent(activity, SettingsActivity.class);
                settingsActivity.startActivity(intent);
                settingsActivity.finish();
                break;
            case 11: // logout
                // The click acts only when the session manager reports a current user. With null
                // it does nothing.
                UserSessionManager userSession = AppContainer.getInstance(activity).getSessionManager();
                String currentUserPublicId = userSession.getCurrentUser();
                if (currentUserPublicId != null) {
                    // The Account is rebuilt from the stored public id and the app's account type,
                    // and LoginRedirectTask later passes it to removeAccount.
                    Account account = new Account(currentUserPublicId, "kz.seltevan.univer.android.accounts");
                    intent = new Intent(activity, LoginActivity.class);
                    // This listener is passed so that both tasks can reach its activity. Nothing
                    // is finished here; the redirect finishes the activity after the logout.
                    new LogoutTask(this, userSession, account, intent).execute();
                }
                break;
        }
    }

}
