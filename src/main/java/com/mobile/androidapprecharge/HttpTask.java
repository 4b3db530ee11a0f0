/*
 * Runs a plain GET on AsyncTask's background thread, buffers the whole body and decodes it as
 * UTF-8, then calls the ResponseListener on the main thread. Any exception, including a refused
 * connection, becomes a null result, which onPostExecute turns into onError.
 */
package com.mobile.androidapprecharge;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** GETs a URL in the background and hands the body to the listener on the main thread. */
public class HttpTask extends AsyncTask<Void, Void, String> {

    private final String url;
    private final ResponseListener listener;

    public HttpTask(Context context, String url, ResponseListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // getInputStream throws for an HTTP status of 400 or more, so a 404 from the server
            // also ends in onError.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // An empty body still arrives through onResponse as an empty string; only a failure gives
        // null.
        if (result == null) {
            listener.onError();
        } else {
            listener.onResponse(result);
        }
    }
}
