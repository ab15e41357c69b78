// The logger that the code imports as logging.Logger: it hands each call on to Timber.
package logging;

import timber.log.Timber;

public final class Logger {
  public static class DebugTree extends Timber.DebugTree {}

  public static void plant(Timber.Tree tree) {
    Timber.plant(tree);
  }

  public static void verbose(String message, Object... args) {
    Timber.v(message, args);
  }

  public static void debug(String message, Object... args) {
    Timber.d(message, args);
  }

  public static void info(String message, Object... args) {
    Timber.i(message, args);
  }

  public static void error(Throwable t, String message, Object... args) {
    Timber.e(t, message, args);
  }
}
