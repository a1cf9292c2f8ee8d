// Stand-in for the HTSP client library ie.macinnes.htsp (not served by any registry): the connection
// types the app uses (state, connection details, listener). The work is done by SimpleHtspConnection.
package ie.macinnes.htsp;

import android.os.Handler;

public class HtspConnection {

    public enum State { IDLE, CONNECTING, CONNECTED, CLOSED, FAILED }

    /** Told of every state change through its Handler (or a library thread when it returns null). */
    public interface Listener {
        Handler getHandler();

        void setConnection(HtspConnection connection);

        void onConnectionStateChange(State state);
    }

    public static class ConnectionDetails {
        final String hostname, username, password, clientName, clientVersion;
        final int port;

        public ConnectionDetails(String hostname, int port, String username, String password,
                                 String clientName, String clientVersion) {
            this.hostname = hostname;
            this.port = port;
            this.username = username;
            this.password = password;
            this.clientName = clientName;
            this.clientVersion = clientVersion;
        }
    }

    HtspConnection() {
    }
}
