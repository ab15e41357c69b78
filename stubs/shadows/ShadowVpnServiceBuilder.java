// Stand-in for Android's VPN system service under Robolectric, which has none: the builder accepts
// this app, keeps the addresses, routes and DNS servers it is given, and establish hands out the
// read end of a pipe as the tunnel, or null while the app is not prepared (VpnService.prepare).
package shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  /** The builder of the last tunnel established, for tests. */
  public static ShadowVpnServiceBuilder lastEstablished;

  public final List<String> addresses = new ArrayList<>();
  public final List<String> routes = new ArrayList<>();
  public final List<String> dnsServers = new ArrayList<>();

  @RealObject private VpnService.Builder realBuilder;

  @Implementation
  protected void verifyApp(String packageName) {}

  /**
   * Records the address without checks; Android throws IllegalArgumentException for a bad address
   * or prefix.
   */
  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    addresses.add(address + "/" + prefixLength);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    routes.add(address + "/" + prefixLength);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    dnsServers.add(address);
    return realBuilder;
  }

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
      return null;
    }
    lastEstablished = this;
    // Gives a pipe's read end, where Android gives a tun interface.
    return ParcelFileDescriptor.createPipe()[0];
  }
}
