/*
 * Sends a single HTTP request to a remote player in the background and reports the outcome through
 * a RequestListener, according to the command type. The builder setters must supply type, url and
 * listener before execution, since doInBackground does nothing without them. INFO and BROWSE
 * return the response text, SCAN reports whether the URL answered with 200, and PREVIEW passes the
 * response stream to the listener as a BaseRemote. Timeouts on commands other than SCAN retry the
 * whole request.
 */
package app.request;

import android.os.AsyncTask;
import android.util.Base64;

import app.remote.control.BaseRemote;
import app.remote.control.RemoteProtocol;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpRequestTask extends AsyncTask<Void, Void, Void> {
    /**
     * Milliseconds, used for both connect and read timeouts whenever no timeout was set (zero).
     */
    private int defaultTimeout = 250;
    /**
     * Shared across the recursive retries of this task, so the counter limits the total number of
     * repeats.
     */
    private int retryCount = 0;

    private int timeout;
    private String url;
    private String body;

    private RemoteProtocol.RemoteCommand type;
    private RequestListener listener;

    public HttpRequestTask setType(RemoteProtocol.RemoteCommand type) {
        this.type = type;
        return this;
    }

    public HttpRequestTask setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpRequestTask setListener(RequestListener listener) {
        this.listener = listener;
        return this;
    }

    public HttpRequestTask setBody(String body) {
        this.body = body;
        return this;
    }

    public HttpRequestTask setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    private void sendRequest() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setUseCaches(false);
            connection.setDoOutput(true);

            if (timeout == 0) {
                timeout = defaultTimeout;
            }

            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);

            // Basic auth with an empty user name: a password "abc" is encoded from the string
            // ":abc".
            if (listener.getPassword() != null) {
                String auth = ":" + listener.getPassword();
                connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(auth.getBytes(), Base64.NO_WRAP)));
            }

            // The presence of a body alone switches the method to POST; without one the connection
            // keeps its default method.
            if (body != null) {
                connection.setRequestMethod("POST");
                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(body);
                wr.flush();
            }

            if (type == RemoteProtocol.RemoteCommand.INFO || type == RemoteProtocol.RemoteCommand.BROWSE) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                String response = "";
                while ((line = reader.readLine()) != null) {
                    // Each line is prefixed with a newline, so a non-empty response always begins
                    // with "\n".
                    response += "\n" + line;
                }
                reader.close();

                listener.onResponse(response, type);
            }

            if (type == RemoteProtocol.RemoteCommand.SCAN) {
                listener.onScanFinished(url, connection.getResponseCode() == 200);
            }

            // A PREVIEW request requires the listener to be a BaseRemote, because the cast fails
            // otherwise.
            if (type == RemoteProtocol.RemoteCommand.PREVIEW) {
                ((BaseRemote) listener).loadPreview(connection.getInputStream());
            }

            // Reading the response code ensures the request is completed even for commands whose
            // response is never read.
            connection.getResponseCode();
            connection.disconnect();
        } catch (SocketTimeoutException e) {
            if (type == RemoteProtocol.RemoteCommand.SCAN) {
                listener.onScanFinished(url, false);
            } else {
                // Retry another request
                if (retryCount++ < 3) {
                    sendRequest();
                }
            }
        } catch (Exception e) {
            if (type == RemoteProtocol.RemoteCommand.SCAN) {
                listener.onScanFinished(url, false);
            }

            if (type == RemoteProtocol.RemoteCommand.PREVIEW) {
                ((BaseRemote) listener).loadPreview(null);
            }
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (type != null && url != null && listener != null) {
            sendRequest();
        }
        return null;
    }

    public interface RequestListener {
        String getPassword();

        void onResponse(String response, RemoteProtocol.RemoteCommand requestType);

        void onScanFinished(String url, boolean success);
    }
}
