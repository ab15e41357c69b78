// Stand-in for ParcelFileDescriptor.detachFd under Robolectric, which fails there: it answers the
// descriptor's fd.
package shadows;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
  @Implementation
  protected int detachFd() {
    // Returns the fd without detaching it, unlike Android.
    return getFd();
  }
}
