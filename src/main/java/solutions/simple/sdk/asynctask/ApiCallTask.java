/*
 * Performs one POST on a background thread and reports back on the main thread. doInBackground
 * opens the connection, writes the UTF-8 body, reads the whole answer and parses it. onPostExecute
 * sends a parsed object to onApiCallComplete and null to onApiCallException. The three params are
 * positional, so they must be passed as URL, signature and body in that order. As with any
 * AsyncTask, an instance runs only once.
 */
package solutions.simple.sdk.asynctask;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs a JSON body to the order API and hands the JSON answer to the listener. Run as
 * execute(url, apiSign, body); apiSign travels in the X-Api-Sign request header.
 */
public class ApiCallTask extends AsyncTask<String, Void, JSONObject> {
    private static final String HEADER_API_SIGN = "X-Api-Sign";

    private final OnApiCallResultListener listener;

    public ApiCallTask(@NonNull OnApiCallResultListener listener) {
        this.listener = listener;
    }

    /**
     * The answer is read whatever the HTTP status, from the error stream for 4xx and 5xx. Returns
     * null when the connection fails or the answer is not a JSON object.
     */
    @Override
    protected JSONObject doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty(HEADER_API_SIGN, params[1]);
            // This must come before getOutputStream so that the connection accepts a request body.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params[2].getBytes(StandardCharsets.UTF_8));
            }

            // getResponseCode sends the request and waits for the answer. A 404 that carries a
            // JSON body therefore still reaches the listener as a response.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                // Copies the answer in 4096-byte chunks until read returns -1, which marks the end
                // of the stream.
                for (int n; (n = stream.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
            }
            // An empty answer, or one that is not a JSON object, makes this constructor throw
            // JSONException. The catch below turns it into null.
            return new JSONObject(new String(answer.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        if (response != null) {
            listener.onApiCallComplete(response);
        } else {
            listener.onApiCallException();
        }
    }

    public interface OnApiCallResultListener {
        void onApiCallComplete(@NonNull JSONObject response);

        void onApiCallException();
    }
}
