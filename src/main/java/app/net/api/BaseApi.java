/*
 * Sends form-encoded requests to a university-specific server and returns the response text.
 * request first asks fetchUniver for the base address, except when loading the university list,
 * which goes to apiAddress. It attaches and then saves cookies through the shared CookieStore. If
 * the answer shows an expired session, request logs in again with the password stored in
 * AccountManager. It then repeats the call once, guarded by the renewing field, or sends the user
 * to LoginActivity when the login is refused. Subclasses reuse fetchUniver, encodeParams and
 * renewing for their own requests.
 */
package app.net.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import app.data.UniverPreferences;
import kz.seltevan.univer.android.accounts.UserSessionManager;
import kz.seltevan.univer.android.activities.LoginActivity;
import kz.seltevan.univer.android.app.AppContainer;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseApi {

    /**
     * Used for preferences, network checks and AppContainer lookups; request and fetchUniver need
     * it non-null.
     */
    protected Context context;
    /**
     * Set while a request is repeated after a re-login, so that the repeat does not log in again.
     */
    protected boolean renewing;

    public BaseApi(Context c)
    {
        context = c;
        new UniverPreferences(context);
    }

    /**
     * Builds an application/x-www-form-urlencoded body from the map. For example, {"login": "a b"}
     * gives "login=a+b", and an empty map gives "". Pairs follow HashMap iteration order, which is
     * unspecified.
     */
    protected String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }



    public String requestWithRetry(String url, int type, HashMap<String, String> params, Activity activity)
    {
        // A single call to request with no loop of its own. request already catches IOException
        // and answers null.
        return request(url, type, params, activity);
    }

    /**
     * Request to server
     *
     * @param url - URL
     * @param type - METHOD type (GET or POST)
     * @return result string (json format)
     */

    public String request(String url, int type, HashMap<String, String> params, Activity activity) {

        // Returns null with no network, or when writing the body or opening the input stream
        // fails. Otherwise it returns the response text with line breaks removed, or the re-login
        // or repeat answer. activity must be non-null whenever an expired session can be detected,
        // since it is used for the re-login and the redirect.
        HttpURLConnection con = null;
        InputStream is = null;
        String result = null;
        JSONObject jObj = null;
        String univer;

        // The university list comes from the fixed API host; every other path is appended to the
        // per-university address, which costs a network call on each request.
        if(url.equals("user/getUniversNew/"))
            univer = apiAddress();
        else
            univer = fetchUniver();
        if(NetworkUtils.isNetworkAvailable(context)) {
            try {

                // This is a process-wide system property, so it turns keep-alive off for every
                // HttpURLConnection in the app, not only this one.
                System.setProperty("http.keepAlive", "false");

                con = (HttpURLConnection) new URL(univer + url).openConnection();
                con.setRequestProperty("Accept-Language", "ru-RU");
                AppContainer.getInstance(context).getCookieStore().addCookiesToConnection(con);
                con.setReadTimeout(15000);
                con.setConnectTimeout(15000);
                con.setDoInput(true);
                con.setDoOutput(true);
                if (type == 2) {
                    con.setRequestMethod("POST");
                }
                if (type == 1) {
                    con.setRequestMethod("GET");
                }

                if (params == null)
                    params = new HashMap<>();
                // The caller's map is changed in place: a "culture" entry is added, or
                // overwritten, from the "pref_lang" preference, with "ru-RU" when it is unset. The
                // repeat after a re-login reuses the same map.
                params.put("culture", PreferenceManager.getDefaultSharedPreferences(context).getString("pref_lang", "ru-RU"));

                // A failure while writing the body fails the request, as no answer came.
                try {
                    OutputStream os = con.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(encodeParams(params));
                    writer.flush();
                    writer.close();
                    os.close();
                } catch (Exception e) {
                    return null;
                }

                con.connect();
                // Set-Cookie headers from each response replace the stored values before the body
                // is read, so a login response updates the session cookies.
                AppContainer.getInstance(context).getCookieStore().saveCookies(con);

                if (con.getInputStream() == null) {
                    return null;
                }
                is = con.getInputStream();

                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader reader = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line terminators, so a multi-line body comes back as one joined
                // string.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                isr.close();

                result = sb.toString();

                // Detects an expired session: an HTML page without "Error", or a JSON body whose
                // code is "3". && binds tighter than ||, so any other body is parsed as JSON. A
                // non-JSON body throws JSONException, and the raw body is returned. A login's own
                // answer, and a repeat after a re-login, are returned as they are.
                if(!renewing && !url.equals("user/login/") && (result.startsWith("<html>") && !result.contains("Error") || new JSONObject(result).get("code").toString().equals("3"))){

                    // With no signed-in user there is nothing to renew, and the expired-session
                    // body itself is returned.
                    if (AppContainer.getInstance(activity).getSessionManager().getCurrentUser() != null) {
                        AccountManager accountManager = AccountManager.get(context);
                        UserSessionManager sessionManager = AppContainer.getInstance(context).getSessionManager();
                        Account account = new Account(sessionManager.getCurrentUser(), "kz.seltevan.univer.android.accounts");
                        // The account type string must match the one used when the account was
                        // added, or AccountManager finds no password.
                        String oldPassword = accountManager.getPassword(account);

                        HashMap<String, String> p = new HashMap<>();
                        p.put("login", account.name);
                        p.put("password", oldPassword);

                        // Logs in with the stored credentials; this nested call cannot recurse
                        // further because the URL check above skips "user/login/".
                        result =  requestWithRetry("user/login/", 2, p, activity);
                        String code = null;

                        jObj = null;
                        if(result != null)
                            jObj = new JSONObject(result);
                        if(jObj != null)
                            code = jObj.get("code").toString();

                        // Codes "0" and "1" count as a successful login. A null answer or any
                        // other code, for example "2", removes the account and opens the login
                        // screen.
                        if(code == null || !code.equals("0") && !code.equals("1")){
                            Intent i = new Intent(activity, LoginActivity.class);
                            i.putExtra("authAccount", account.name);
                            i.putExtra("kz.seltevan.univer.android.accounts.ACCOUNT_TYPE", "kz.seltevan.univer.android.accounts");
                            try {
                                AppContainer.getInstance(context).getSessionManager().removeAccount(account, activity);
                            } catch (Exception e) {

                            }
                            // The current activity is finished after the login screen starts, and
                            // the failed login answer is what this method returns.
                            activity.startActivity(i);
                            activity.finish();
                        }
                        else {
                            // After a successful re-login the original request is repeated once,
                            // always as POST whatever type was. If it again sees an expired
                            // session, its answer is returned as it is.
                            renewing = true;
                            result = requestWithRetry(url, 2, params, activity);
                            // Reset only on normal return. renewing is per instance, so calls
                            // sharing one BaseApi share the flag.
                            renewing = false;
                        }

                    }
                }
            } catch (IOException exception) {

            } catch (JSONException exception) {

            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ignored) {
                }
                if (con != null) {
                    con.disconnect();
                }
            }
        }
        // Holds whatever was assigned before an IOException or JSONException, since both are
        // swallowed above.
        return result;
    }


    /**
     * The fixed host, unless the system property "univer.api" names another.
     */
    public static String apiAddress() {
        return System.getProperty("univer.api", "https://api.campus.example/");
    }

    /**
     * Asks the fixed API host for the base address of the university stored in UniverPreferences,
     * sent as the "id" form field. Returns the response text, which callers prefix to every path,
     * or null with no network or on IOException.
     */
    public String fetchUniver() {
        HttpURLConnection con = null;
        InputStream is = null;
        String  result = null;

        if(NetworkUtils.isNetworkAvailable(context)) {
            try {

                System.setProperty("http.keepAlive", "false");

                con = (HttpURLConnection) new URL(apiAddress() + "user/getUniver/")
                        .openConnection();
                con.setRequestProperty("Accept-Language", "ru-RU");
                AppContainer.getInstance(context).getCookieStore().addCookiesToConnection(con);
                con.setReadTimeout(15000);
                con.setConnectTimeout(15000);
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setRequestMethod("GET");

                HashMap<String, String> params = new HashMap<>();
                params.put("id", new UniverPreferences(context).getUniver());
                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(encodeParams(params));
                writer.flush();
                writer.close();
                os.close();

                con.connect();
                // Cookies from this lookup are saved as well, so it can change the stored session
                // before the caller's own request runs.
                AppContainer.getInstance(context).getCookieStore().saveCookies(con);

                if (con.getInputStream() != null) {
                    is = con.getInputStream();
                }

                if (is != null) {

                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader reader = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    isr.close();

                    result = sb.toString();

                }
            } catch (IOException exception) {

            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ignored) {
                }
                if (con != null) {
                    con.disconnect();
                }
            }
        }
        return result;
    }


}
