/*
 * Keeps three session cookies in a private SharedPreferences file and copies them between HTTP
 * responses and outgoing requests. saveCookies stores each matching Set-Cookie value.
 * addCookiesToConnection and addCookiesToRequest send the three back as one Cookie header, but
 * only when all three are stored.
 */
package app.net.api;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class CookieStore {

    private SharedPreferences settings;
    /**
     * One editor is created in the constructor and reused by every write, each followed by apply.
     */
    private SharedPreferences.Editor editor;

    public CookieStore(Context context) {
        settings = context.getSharedPreferences("kz.seltevan.univer.android.COOKIES", Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.apply();
    }

    public final void addCookiesToRequest(DownloadManager.Request request) {
        String userLogin = settings.getString("kz.seltevan.univer.android.USER_LOGIN", null);
        String aspxauth = settings.getString("kz.seltevan.univer.android.ASPXAUTH", null);
        String aspNetSessionId = settings.getString("kz.seltevan.univer.android.ASP_NET_SESSION_ID", null);

        // Each stored value already holds "name=value", so the join gives a header such as
        // "user_login=x; .ASPXAUTH=y; ASP.NET_SessionId=z". If any one is missing, no header is
        // added at all.
        String cookies = userLogin + "; " + aspxauth + "; " + aspNetSessionId;

        if ((userLogin != null) && (aspxauth != null) && (aspNetSessionId != null))
            request.addRequestHeader("Cookie", cookies);
    }

    public final void addCookiesToConnection(HttpURLConnection connection) {
        String userLogin = settings.getString("kz.seltevan.univer.android.USER_LOGIN", null);
        String aspxauth = settings.getString("kz.seltevan.univer.android.ASPXAUTH", null);
        String aspNetSessionId = settings.getString("kz.seltevan.univer.android.ASP_NET_SESSION_ID", null);

        String cookies = userLogin + "; " + aspxauth + "; " + aspNetSessionId;

        if ((userLogin != null) && (aspxauth != null) && (aspNetSessionId != null))
            connection.addRequestProperty("Cookie", cookies);
    }

    /**
     * Only headers keyed exactly "Set-Cookie" are read. Each cookie is saved under the key chosen
     * by its name prefix, and a later header with the same name overwrites an earlier one.
     */
    public final void saveCookies(HttpURLConnection con) {
        List<String> cookies = null;
        if (con.getHeaderFields() != null) {
            cookies = con.getHeaderFields().get("Set-Cookie");
        }
        if (cookies != null) {
            for (int i = 0; i < cookies.size(); i++) {
                String cookie = "";
                if (cookies.get(i).startsWith("user_login"))
                    cookie = "kz.seltevan.univer.android.USER_LOGIN";
                if (cookies.get(i).startsWith(".ASPXAUTH"))
                    cookie = "kz.seltevan.univer.android.ASPXAUTH";
                if (cookies.get(i).startsWith("ASP.NET_SessionId"))
                    cookie = "kz.seltevan.univer.android.ASP_NET_SESSION_ID";
                // Keeps the text before the first ";", so "ASP.NET_SessionId=abc; path=/;
                // HttpOnly" is stored as "ASP.NET_SessionId=abc".
                String cookieValue = cookies.get(i).split(";", 2)[0];

                editor.putString(cookie, cookieValue);
                editor.apply();
            }
        }
    }

    public final void clearCookies() {
        // Removes every entry in this preferences file, not only the three cookie keys.
        editor.clear().apply();
    }

    /**
     * Always three entries in the order login, auth, session id, with null for any cookie not
     * stored.
     */
    public final ArrayList<String> getCookies() {
        ArrayList<String> cookies = new ArrayList<>();
        String userLogin = settings.getString("kz.seltevan.univer.android.USER_LOGIN", null);
        String aspxauth = settings.getString("kz.seltevan.univer.android.ASPXAUTH", null);
        String aspNetSessionId = settings.getString("kz.seltevan.univer.android.ASP_NET_SESSION_ID", null);

        cookies.add(userLogin);
        cookies.add(aspxauth);
        cookies.add(aspNetSessionId);

        return cookies;
    }

}
