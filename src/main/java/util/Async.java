package util;

import android.os.Handler;
import android.os.Looper;

/** Runs work off the calling thread and answers on the main thread. */
public final class Async {
  public interface AsyncCallback {
    Object doInBackground();

    void onFail(Throwable error);

    void onSuccess(Object output);
  }

  public static void execute(AsyncCallback callback) {
    Handler main = new Handler(Looper.getMainLooper());
    new Thread(() -> {
      try {
        Object output = callback.doInBackground();
        main.post(() -> callback.onSuccess(output));
      } catch (Throwable error) {
        main.post(() -> callback.onFail(error));
      }
    }).start();
  }
}
