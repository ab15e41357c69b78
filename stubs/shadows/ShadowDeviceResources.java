// Stand-in for a device's resource lookup by name under Robolectric: a device's getIdentifier
// accepts a leading '@' ("@drawable/name"), Robolectric's port of it does not, so the '@' is
// dropped before Robolectric looks the name up.
package shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class ShadowDeviceResources extends ShadowResources {
  @RealObject private Resources realResources;

  @Implementation
  protected int getIdentifier(String name, String defType, String defPackage) {
    String bare = name.startsWith("@") ? name.substring(1) : name;
    return reflector(ResourcesReflector.class, realResources).getIdentifier(bare, defType, defPackage);
  }

  @ForType(Resources.class)
  interface ResourcesReflector {
    @Direct
    int getIdentifier(String name, String defType, String defPackage);
  }
}
