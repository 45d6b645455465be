/*
 * Downloads an image from the per-university server with the stored cookies and decodes it to a
 * Bitmap. The same bytes are also read as text to spot an expired-session answer, which triggers a
 * re-login with the stored password. A reload then follows, guarded by the inherited renewing
 * flag. loadBitmapWithRetry wraps loadBitmap, repeating it while it throws IOException.
 */
package app.net.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import kz.seltevan.univer.android.accounts.UserSessionManager;
import kz.seltevan.univer.android.activities.LoginActivity;
import kz.seltevan.univer.android.app.AppContainer;

import org.json.JSONException;
import org.json.JSONObject;

public class BitmapLoader extends BaseApi {

    public BitmapLoader(Context context) {
        super(context);
    }

    /**
     * Network and cookie lookups go through activity, not the stored context, so activity must be
     * non-null. IOException from the connection propagates to the caller; JSONException is
     * swallowed.
     */
    public Bitmap loadBitmap(String url, Activity activity) throws IOException {

        String univer;
        HttpURLConnection con = null;
        InputStream is = null;
        Bitmap bitmap = null;

        // Done before the network check, so each bitmap load costs an extra request for the base
        // address.
        univer = fetchUniver();

        if(NetworkUtils.isNetworkAvailable(activity)) {
            try {

                System.setProperty("http.keepAlive", "false");

                con = (HttpURLConnection) new URL(univer + url).openConnection();
                con.setRequestProperty("Accept-Language", "ru-RU");
                AppContainer.getInstance(activity).getCookieStore().addCookiesToConnection(con);
                con.setReadTimeout(15000);
                con.setConnectTimeout(15000);
                con.setDoInput(true);
                con.setDoOutput(false);
                con.setRequestMethod("GET");

                con.connect();
                AppContainer.getInstance(activity).getCookieStore().saveCookies(con);

                if (con.getInputStream() != null) {
                    is = con.getInputStream();
                    if (is != null) {
                        // The body is read once, then decoded as an image and read as text.
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = is.read(buffer)) != -1; )
                            body.write(buffer, 0, n);
                        // BitmapFactory answers null when the bytes are not an image, such as an
                        // HTML or JSON error page.
                        bitmap = BitmapFactory.decodeByteArray(body.toByteArray(), 0, body.size());

                        // Text is decoded with the platform default charset; it is used only for
                        // the prefix and code checks below.
                        InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(body.toByteArray()));
                        BufferedReader reader = new BufferedReader(isr);
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();
                        isr.close();

                        String result = sb.toString();

                        try {

                            // Returns at once unless the body is an HTML page without "Error", or
                            // starts with "{" and has code "3". For example, "{\"code\":3}" passes
                            // on to the re-login, while "{\"code\":0}" returns the bitmap. Unlike
                            // BaseApi.request, text not starting with "{" is never parsed.
                            if((!result.startsWith("<html>") || result.contains("Error"))
                                    && (!result.startsWith("{") ||
                                            !new JSONObject(result).get("code").toString().equals("3")))
                                return bitmap;

                            // With no signed-in user, or within a reload after a re-login, there is
                            // no re-login, and the bitmap is returned as decoded, possibly null.
                            if (renewing || AppContainer.getInstance(activity).getSessionManager().getCurrentUser() == null)
                                return bitmap;

                            AccountManager accountManager = AccountManager.get(activity);
                            UserSessionManager sessionManager = AppContainer.getInstance(activity).getSessionManager();
                            Account account = new Account(sessionManager.getCurrentUser(), "kz.seltevan.univer.android.accounts");
                            String oldPassword = accountManager.getPassword(account);

                            HashMap<String, String> p = new HashMap<>();
                            p.put("login", account.name);
                            p.put("password", oldPassword);

                            // The login goes through BaseApi.request, which skips its own expiry
                            // check for "user/login/".
                            result = requestWithRetry("user/login/", 2, p, activity);

                            // If the login answer is not valid JSON, the JSONException is caught
                            // below and the bitmap decoded from the expired answer is returned.
                            JSONObject loginRes = new JSONObject(result);

                            String code = loginRes.get("code").toString();

                            // Same rule as BaseApi.request: only codes "0" and "1" keep the
                            // account; anything else removes it, opens the login screen and
                            // finishes the activity.
                            if (!code.equals("0") && !code.equals("1")) {
                                Intent intent = new Intent(activity, LoginActivity.class);
                                intent.putExtra("authAccount", account.name);
                                intent.putExtra("kz.seltevan.univer.android.accounts.ACCOUNT_TYPE", "kz.seltevan.univer.android.accounts");
                                try {
                                    AppContainer.getInstance(context).getSessionManager().removeAccount(account, activity);
                                } catch (Exception e) {

                                }
                                activity.startActivity(intent);
                                activity.finish();
                            } else {
                                // Reloads once after re-login; that load does not log in again.
                                renewing = true;
                                // The reload can itself try up to ten times, and its bitmap
                                // replaces the one decoded from the expired answer.
                                bitmap = loadBitmapWithRetry(url, activity);
                                renewing = false;
                            }
                        }
                        catch(JSONException ignored){}

                    }
                }

            } finally {
                try {
                    if (is != null)
                        is.close();
                } catch (IOException ignored) {

                }
                if (con != null)
                    con.disconnect();
            }
        }
        // Null with no network, or when the body could not be decoded as an image.
        return bitmap;
    }

    /**
     * Repeats loadBitmap up to 10 times while it throws IOException and returns the first bitmap
     * from an attempt that did not throw, even if that bitmap is null. After ten failures it
     * returns null.
     */
    public Bitmap loadBitmapWithRetry(String url, Activity activity){

        final int maxTries = 10;
        int tries = 0;
        Bitmap bitmap = null;
        boolean success;
        do {
            try {
                bitmap = loadBitmap(url, activity);
                success = true;
            } catch (IOException e) {
                success = false;
            }
        }while(++tries < maxTries && !success);

        return bitmap;
    }

}
