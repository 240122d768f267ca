package app.remote.control;

public class HostTarget {
    private int timeout;
    private int port;
    private String host;
    private String password;
    private int currentPort;
    private String token;
    /**
     * Stays empty until the first successful advancePort call.
     */
    private String url = "";
    private int lastPort;

    public HostTarget(String host, int currentPort, int lastPort, String password, int port, int timeout, String token) {
        this.host = host;
        this.currentPort = currentPort;
        this.lastPort = lastPort;
        this.password = password;
        this.port = port;
        this.timeout = timeout;
        this.token = token;
    }

    public String getUrl() {
        return url;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    int getTimeout() {
        return timeout;
    }

    /**
     * Increments currentPort before rebuilding url. Returns false, leaving url unchanged, once
     * currentPort is past lastPort.
     */
    boolean advancePort() {
        if (currentPort <= lastPort) {
            currentPort += 1;
            url = "http://" + host + currentPort + ":" + port;
            return true;
        }
        return false;
    }
}
