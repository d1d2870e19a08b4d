package app.action.ui;

/**
 * Told once a network is available again (Application.registerNetworkAvailable).
 */
public interface NetworkCallbackListener {
    void onNetworkAvailable();
}
