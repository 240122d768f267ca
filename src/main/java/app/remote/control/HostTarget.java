/*
 * Holds one scan's settings and steps through candidate addresses, each an http URL built from the
 * prefix, a host number and the port.
 */
package app.remote.control;

public class HostTarget {
    private int timeout;
    private int port;
    private String prefix;
    private String type;
    private int hostNumber;
    private String password;
    /**
     * Stays empty until the first successful advanceHostNumber call.
     */
    private String url = "";
    /**
     * The check happens before the increment. So hostNumber 1 with lastHostNumber 3 builds URLs
     * for 2, 3 and 4, and returns false on the next call.
     */
    private int lastHostNumber;

    public HostTarget(String prefix, int hostNumber, int lastHostNumber, String type, int port, int timeout, String password) {
        this.prefix = prefix;
        this.hostNumber = hostNumber;
        this.lastHostNumber = lastHostNumber;
        this.type = type;
        this.port = port;
        this.timeout = timeout;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getPassword() {
        return password;
    }

    int getTimeout() {
        return timeout;
    }

    /**
     * Increments hostNumber before rebuilding url. Returns false, leaving url unchanged, once
     * hostNumber is past lastHostNumber.
     */
    boolean advanceHostNumber() {
        if (hostNumber <= lastHostNumber) {
            hostNumber += 1;
            // The prefix is concatenated directly with the number, so it must already end where
            // the number belongs.
            url = "http://" + prefix + hostNumber + ":" + port;
            return true;
        }
        return false;
    }
}
