package app.remote.control;

/**
 * A scan ends with onHostFound on the first success, or with onScanFinished once the addresses
 * run out.
 */
public interface HostScanListener {
    void onHostFound(HostTarget host);

    void onScanFinished(PortScanner scanner);
}
