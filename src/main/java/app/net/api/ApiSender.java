/*
 * Sends a request for its side effect only: it fetches the base address, attaches stored cookies,
 * and waits for the response code without reading the body. It then wipes every stored cookie.
 * sendRequestWithRetry repeats sendRequest while it throws IOException.
 */
package app.net.api;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import kz.seltevan.univer.android.app.AppContainer;

public class ApiSender extends BaseApi {

    public ApiSender(Context c)
    {
        super(c);
    }

    /**
     * Type 2 selects POST and type 1 selects GET. With no network it returns without sending
     * anything.
     */
    public void sendRequest(String url, int type) throws IOException {

        HttpURLConnection con = null;

        String univer = fetchUniver();

        if(NetworkUtils.isNetworkAvailable(context)) {
            try {

                System.setProperty("http.keepAlive", "false");

                con = (HttpURLConnection) new URL(univer + url).openConnection();
                con.setRequestProperty("Accept-Language", "ru-RU");
                AppContainer.getInstance(context).getCookieStore().addCookiesToConnection(con);
                con.setReadTimeout(15000);
                con.setConnectTimeout(15000);

                if (type == 2) {
                    con.setRequestMethod("POST");
                }
                if (type == 1) {
                    con.setRequestMethod("GET");
                }

                con.connect();
                con.getResponseCode();
                // After every sent request the whole cookie store is cleared, so later requests
                // carry no Cookie header until a response sets all three cookies again.
                AppContainer.getInstance(context).getCookieStore().clearCookies();

            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }
    }

    public void sendRequestWithRetry(String url, int type)
    {
        // Up to 10 attempts, stopping at the first that does not throw IOException; for example,
        // three failures then a success ends after the fourth attempt. After ten failures it
        // returns silently, and other exception types pass straight through.
        final int maxTries = 10;
        int tries = 0;
        boolean success;
        do {
            try {
                sendRequest(url, type);
                success = true;
            } catch (IOException e) {
                success = false;
            }
        }while(++tries < maxTries && !success);
    }


}
