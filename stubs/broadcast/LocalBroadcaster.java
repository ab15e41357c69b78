// The local broadcaster that the code imports as broadcast.LocalBroadcaster: androidx's
// LocalBroadcastManager.
package broadcast;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class LocalBroadcaster {
  public static LocalBroadcastManager getInstance(Context context) {
    return LocalBroadcastManager.getInstance(context);
  }
}
