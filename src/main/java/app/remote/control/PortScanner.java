/*
 * A thread that scans HostTarget addresses by chaining HTTP probes. run sets running and sends the
 * first probe. Each failed reply advances the host and probes again, while success or running out
 * of hosts clears running and notifies the listener. stopScan clears running, so the next probe
 * returns without sending.
 */
package app.remote.control;

import app.request.HttpRequestTask;
import app.request.SilentRequestListener;

/**
 * Probes one URL at a time. Each failed response advances the host number and probes again from
 * the response callback.
 */
public class PortScanner extends Thread {
    public boolean running = false;
    private HostTarget host;
    private HostScanListener listener;

    public PortScanner(HostScanListener listener, HostTarget host) {
        this.host = host;
        this.listener = listener;
    }

    /**
     * On success, the listener gets the host with the URL that just answered.
     */
    private void onHostChecked(String data, boolean success) {
        if (success) {
            running = false;
            listener.onHostFound(host);
        } else {
            if (host.advanceHostNumber()) {
                probe();
            } else {
                running = false;
                listener.onScanFinished(this);
            }
        }
    }

    private void probe() {
        if (!running) {
            return;
        }
        HttpRequestTask task = new HttpRequestTask();
        task.setUrl(host.getUrl());
        // The anonymous listener routes the scan result back into this scanner and supplies the
        // host's password for the request.
        task.setListener(new SilentRequestListener() {
            @Override
            public void onScanFinished(String data, boolean success) {
                PortScanner.this.onHostChecked(data, success);
            }

            @Override
            public String getPassword() {
                return host.getPassword();
            }
        });
        task.setTimeout(host.getTimeout());
        task.setType(RemoteProtocol.RemoteCommand.SCAN);
        task.execute();
    }

    public void stopScan() {
        running = false;
    }

    @Override
    public void run() {
        running = true;
        probe();
    }
}
