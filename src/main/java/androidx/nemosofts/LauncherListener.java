package androidx.nemosofts;

public interface LauncherListener {
    void onStartPairing();
    void onConnected();
    void onUnauthorized(String message);
    void onError();
}
