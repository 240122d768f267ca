/*
 * A request listener base class that discards response text, leaving subclasses to supply the
 * password and scan handling.
 */
package app.request;

import app.remote.control.RemoteProtocol;

public abstract class SilentRequestListener implements HttpRequestTask.RequestListener {
    @Override
    public void onResponse(String response, RemoteProtocol.RemoteCommand requestType) {
        // Do nothing: responses are ignored
    }
}
