// Stand-in for the HTSP client library ie.macinnes.htsp (not served by any registry): the
// authentication states and listener. SimpleHtspConnection runs hello + authenticate itself.
package ie.macinnes.htsp.tasks;

import android.os.Handler;

public class Authenticator {

    public enum State { IDLE, AUTHENTICATING, AUTHENTICATED, FAILED }

    /** Told of every authentication state through its Handler (or a library thread when null). */
    public interface Listener {
        Handler getHandler();

        void onAuthenticationStateChange(State state);
    }

    private Authenticator() {
    }
}
