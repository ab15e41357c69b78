/*
 * Static helpers for the proxy core: copying raw resources into the files folder, setting process
 * environment variables, and reading the core's version. Failures are logged through Timber and
 * not thrown, so the caller carries on even when a file or variable is missing.
 */
package core;

import android.system.ErrnoException;
import android.system.Os;

import com.blankj.utilcode.util.ResourceUtils;
import com.blankj.utilcode.util.Utils;

import java.io.File;

import org.proxism.proxi.leaf.Leaf;

import timber.log.Timber;

/** What the proxy core needs from the app: its data files, its environment and its version. */
public final class CoreUtils {
  /** Copies a raw resource into the app's files folder, where the core reads it. */
  public static void copyRawResource(int resId, String fileName) {
    File target = new File(Utils.getApp().getFilesDir(), fileName);
    if (!ResourceUtils.copyFileFromRaw(resId, target.getPath())) {
      Timber.e("Copying %s failed.", fileName);
    }
  }

  /** Sets a process environment variable that the core reads. */
  public static void setEnv(String name, String value) {
    try {
      // Passing true replaces a value that is already set.
      Os.setenv(name, value, true);
    } catch (ErrnoException e) {
      Timber.e(e, "Setting %s failed.", name);
    }
  }

  public static String getVersion() {
    return Leaf.version();
  }
}
