package androidx.nemosofts;

import android.os.Handler;
import android.os.Looper;

public abstract class TaskExecutor {

    public void onPreExecute() {
    }

    public abstract Object doInBackground(Object o);

    public abstract void onPostExecute(Object o);

    public void execute() {
        onPreExecute();
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Object result = doInBackground(null);
            handler.post(() -> onPostExecute(result));
        }).start();
    }
}
