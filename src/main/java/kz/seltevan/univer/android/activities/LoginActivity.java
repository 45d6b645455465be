/*
 * Login screen that also serves as the account authenticator UI. The user picks a university and a
 * language and enters credentials; pressing the button sends a logout request and, once that
 * finishes, a login request through LoginTask. A response with code "0" adds the account or
 * updates its password in AccountManager, sets it as the session's current user and starts
 * NewsActivity; otherwise the server's error code or a connection toast is shown. On start the
 * screen closes when a second account would be added and forwards to NewsActivity when a user is
 * already set.
 */
package kz.seltevan.univer.android.activities;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.data.ErrorMessenger;
import app.data.ResourceManager;
import app.data.UniverPreferences;
import app.net.api.ApiSender;

import kz.seltevan.univer.android.R;
import kz.seltevan.univer.android.accounts.UserSessionManager;
import kz.seltevan.univer.android.app.AppContainer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AccountAuthenticatorActivity
{
    private UserSessionManager sessionManager;
    private EditText loginField, passwordField;
    private ApiSender authClient;
    private ProgressDialog progressDialog;
    private AccountManager accountManager;
    /**
     * Position i of the university spinner maps to univerCodes[i], which relies on the map's keys
     * and values iterating in the same order.
     */
    private String[] univerCodes;
    private String[] langCodes;
    private ResourceManager localization;

    /**
     * Reads the name, type and password from the extras LoginTask put into the intent. The account
     * is added explicitly unless the launching intent says otherwise; this default is true, unlike
     * the false default in onCreate. The extras go back to the AccountManager caller as the
     * authenticator result, then the same intent starts NewsActivity and this screen finishes.
     */
    private void finishAccountSetup(Intent intent)
    {
        String userName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        sessionManager.setCurrentUser(userName);

        String userPass = intent.getStringExtra("kz.seltevan.univer.android.accounts.USER_PASS");
        final Account account = new Account(userName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        if(getIntent().getBooleanExtra("kz.seltevan.univer.android.accounts.IS_ADDING_ACCOUNT", true))
        {
            accountManager.addAccountExplicitly(account, userPass, null);
        }
        else
        {
            accountManager.setPassword(account, userPass);
        }
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        startActivity(intent);
        hideProgress();
        finish();
    }

    /**
     * Guarded so dismiss runs only when the dialog is showing; called both after account setup and
     * in LoginTask.onPostExecute.
     */
    private void hideProgress()
    {
        if(progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Guarded because the logout task and LoginTask both call this during one login attempt.
     */
    private void showProgress()
    {
        if(!progressDialog.isShowing())
        {
            progressDialog.show();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        this.localization = AppContainer.getInstance(this).getResourceManager();

        // Final so the language spinner's listener can write pref_lang.
        final SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);

        String[] univerItems = this.localization.getUniversities().values()
                .toArray(new String[this.localization.getUniversities().values().size()]);
        univerCodes = this.localization.getUniversities().keySet()
                .toArray(new String[this.localization.getUniversities().keySet().size()]);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.login_spinner_item,
                univerItems);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        final Spinner universitySpinner = findViewById(R.id.univer_spinner);
        universitySpinner.setAdapter(adapter);
        // Does nothing on selection; the university is read from the spinner position only when
        // the button is pressed.
        universitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }
        });

        // Defaults to false here, so a plain launch never hits the one-account check.
        boolean isAddingAccount = getIntent().getBooleanExtra("kz.seltevan.univer.android.accounts.IS_ADDING_ACCOUNT", false);
        sessionManager = AppContainer.getInstance(this).getSessionManager();
        // finish() does not return, so onCreate returns itself.
        if(isAddingAccount && sessionManager.hasAccounts())
        {
            // Only one account is supported
            Toast.makeText(this, this.localization.getLocalizedString("account_is_added_already"),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if(sessionManager.getCurrentUser() != null)
        {
            Intent newsIntent = new Intent(this, NewsActivity.class);
            startActivity(newsIntent);
            finish();
        }

        accountManager = AccountManager.get(getApplicationContext());

        authClient = new ApiSender(this);

        loginField = findViewById(R.id.edit_login);
        loginField.setHint(this.localization.getLocalizedString("login"));
        passwordField = findViewById(R.id.edit_password);
        passwordField.setHint(this.localization.getLocalizedString("password"));

        // Not cancelable, so the user cannot dismiss it while a request is in flight.
        progressDialog = new ProgressDialog(this, 0);
        progressDialog.setCancelable(false);

        final Button loginButton = findViewById(R.id.login_button);
        loginButton.setText(this.localization.getLocalizedString("log_in"));
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The university is saved on every press, even when the fields are blank and no
                // request follows.
                new UniverPreferences(LoginActivity.this).setUniver(
                        univerCodes[universitySpinner.getSelectedItemPosition()]
                );
                final String login = loginField.getText().toString();
                final String password = passwordField.getText().toString();
                // Blank or whitespace-only input is rejected silently; otherwise the untrimmed
                // text is sent.
                if(login.trim().length() > 0 && password.trim().length() > 0)
                {
                    // Chains logout before login: LoginTask starts in this task's onPostExecute,
                    // after the logout call returns, and the logout result is ignored.
                    new AsyncTask<Void, Void, Void>()
                    {
                        @Override
                        protected Void doInBackground(Void... params)
                        {
                            ApiSender client = new ApiSender(LoginActivity.this);
                            client.sendRequestWithRetry("user/logout/", 2);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void param)
                        {
                            super.onPostExecute(param);
                            LoginTask loginTask = new LoginTask();
                            loginTask.execute(login, password);
                        }

                        @Override
                        protected void onPreExecute()
                        {
                            super.onPreExecute();
                            progressDialog.setMessage(localization.getLocalizedString("loading"));
                            showProgress();
                        }
                    }.execute();
                }
            }
        });

        // Language names and codes are paired by position the same way as the universities.
        String[] langItems = this.localization.getLanguages().values()
                .toArray(new String[this.localization.getLanguages().values().size()]);
        langCodes = this.localization.getLanguages().keySet()
                .toArray(new String[this.localization.getLanguages().keySet().size()]);
        adapter = new ArrayAdapter<>(this, R.layout.login_spinner_item, langItems);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        final Spinner langSpinner = findViewById(R.id.lang_spinner);
        langSpinner.setAdapter(adapter);
        langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // Stores the chosen language code and relabels the fields and button from
                // localization.
                sPref.edit().putString("pref_lang", langCodes[position]).apply();
                loginField.setHint(localization.getLocalizedString("login"));
                passwordField.setHint(localization.getLocalizedString("password"));
                loginButton.setText(localization.getLocalizedString("log_in"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }
        });
    }

    /**
     * Inner class, so it uses the activity's authClient, progressDialog and intent directly;
     * params are login then password.
     */
    private class LoginTask extends AsyncTask<String, Void, Void>
    {
        String response, errorCode;
        boolean hasError;

        @Override
        protected Void doInBackground(String... params)
        {
            // Falls back to a fixed type when the launching intent has no account type; whether
            // that extra exists also sets isLaunchedByAccountManager below.
            String accountType = getIntent().getStringExtra("kz.seltevan.univer.android.accounts.ACCOUNT_TYPE") != null ?
                    getIntent().getStringExtra("kz.seltevan.univer.android.accounts.ACCOUNT_TYPE")
                    : "kz.seltevan.univer.android.accounts";
            Bundle bundle = new Bundle();

            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("login", params[0]);
            postParams.put("password", params[1]);
            response = authClient.requestWithRetry("user/login/", 2, postParams, LoginActivity.this);
            if(response != null)
            {
                JSONObject jsonResponse;
                try
                {
                    jsonResponse = new JSONObject(response);
                    // Here "code" must be present. If it is missing, the JSONException is
                    // swallowed with response non-null and hasError false, so onPostExecute only
                    // hides the progress dialog and shows no message.
                    hasError = !jsonResponse.get("code").toString().equals("0");

                    if(!hasError)
                    {
                        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, params[0]);
                        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                        bundle.putString("kz.seltevan.univer.android.accounts.USER_PASS", params[1]);
                        bundle.putBoolean("isLaunchedByAccountManager",
                                getIntent().getStringExtra("kz.seltevan.univer.android.accounts.ACCOUNT_TYPE") != null);

                        Intent intent = new Intent(LoginActivity.this, NewsActivity.class);
                        intent.putExtras(bundle);
                        finishAccountSetup(intent);
                    }
                    else
                    {
                        bundle.putString("kz.seltevan.univer.android.accounts.ERR_MSG", jsonResponse.get("message").toString());
                        // Kept for onPostExecute, which passes it to showError.
                        errorCode = jsonResponse.get("code").toString();
                    }
                }
                catch(JSONException ignored)
                {
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param)
        {
            super.onPostExecute(param);
            ErrorMessenger messenger = new ErrorMessenger(LoginActivity.this);
            hideProgress();

            // Three outcomes: a server error shows the code, no response shows the connection
            // toast, and success or an unparseable response shows nothing.
            if(response != null && hasError)
            {
                messenger.showError(localization.getLocalizedString("auth_error"), errorCode);
            }
            else if(response == null)
            {
                messenger.showToast("NoConnectionError");
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.setMessage(localization.getLocalizedString("loading"));

            showProgress();
        }
    }
}
