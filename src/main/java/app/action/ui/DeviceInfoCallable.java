/*
 * Fetches device information over a plain socket on port 3234. It first connects to a fixed
 * numeric host and, if that connection or exchange throws, tries a named host instead; on each
 * socket the auth keys activity exchanges the credentials. Returns the reply string, or null when
 * both attempts fail, in which case the second error is also posted as a message.
 */
package app.action.ui;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Callable;

import com.google.android.material.snackbar.Snackbar;

import org.brirarix.action.Application;
import org.brirarix.action.AuthKeysActivity;

public final class DeviceInfoCallable implements Callable {
    public final AuthKeysActivity activity;
    public final String email;
    public final String password;

    public DeviceInfoCallable(AuthKeysActivity authKeysActivity, String email, String password) {
        super();
        this.activity = authKeysActivity;
        this.email = email;
        this.password = password;
    }

    @Override
    public Object call() {
        String info = null;
        // try-with-resources closes each socket once sendCommand returns or throws, so no
        // connection outlives the call.
        try (Socket socket = new Socket("203.0.113.10", 3234)) {
            info = activity.sendCommand(socket, email, password);
        } catch (IOException e) {
            // Primary server unreachable: try the fallback host
            try (Socket fallbackSocket = new Socket("device-info.example", 3234)) {
                info = activity.sendCommand(fallbackSocket, email, password);
            } catch (IOException ex) {
                System.err.println("getDeviceInfo ()");
                Application.postMessage(ex.getMessage(), Snackbar.LENGTH_LONG, ex);
            }
        }
        return info;
    }
}
