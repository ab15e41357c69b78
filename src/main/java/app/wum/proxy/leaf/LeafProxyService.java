/*
 * Runs the proxy core behind an Android VPN interface. canStart copies the geo data files, then
 * builds a TUN interface from the current ProxyConfig: address, private routes, optional IPv6 and
 * DNS servers. It hands the detached descriptor and the DNS list to the config, records the SOCKS
 * port and starts the core on a new thread. onStop stops the core and the service.
 */
package app.wum.proxy.leaf;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ArrayUtils;

import fotiaoqiang.site.R;

import config.ProxyConfig;

import core.CoreUtils;

import org.proxism.proxi.leaf.Leaf;

import timber.log.Timber;

import vpn.BaseVpnService;

@SuppressWarnings("JniMissingFunction")
public class LeafProxyService extends BaseVpnService {
  /**
   * The same list is configured on both the interface and the core config, so both use the same
   * resolvers.
   */
  private static final String[] dnsServers = {
      "223.5.5.5", "119.29.29.29", "8.8.8.8", "1.1.1.1"
  };

  private static final String[] dnsServersV6 = {
      "2001:4860:4860::8888", "2001:4860:4860::8844"
  };

  private ParcelFileDescriptor tunFd;

  private static void runLeaf(ProxyConfig config) {
    // Runs on the thread created in canStart; the log line runs once this call returns.
    Leaf.run(config.toString(), 1, 0);
    Timber.d("Proxi thread exit.");
  }

  private static void copyGeoAssets() {
    CoreUtils.copyRawResource(R.raw.geo, "geo.mmdb");
    CoreUtils.copyRawResource(R.raw.site, "site.dat");
  }

  /**
   * If the service start is successful or not.
   */
  @Override
  protected boolean canStart() {
    copyGeoAssets();
    ProxyConfig config = ProxyConfig.getCurrent();
    boolean ipv6 = config.isIpv6Enabled();

    final Builder builder = new Builder();
    try {
      // Excludes this app's own traffic from the tunnel, so the core's outbound connections do not
      // loop back into it.
      builder.addDisallowedApplication(getPackageName());
    } catch (PackageManager.NameNotFoundException e) {
      Timber.e(e, "Start command failed.");
      return false;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      builder.setMetered(false);
    }
    builder.setSession(AppUtils.getAppName());

    final int prefix = 30;
    // static ip address
    builder.setMtu(1500);
    // Prefix 30 gives the interface a four-address subnet.
    builder.addAddress("172.19.0.1", prefix);
    String[] bypassPrivateRoute = getResources().getStringArray(R.array.bypass_private_route);
    for (String cidr : bypassPrivateRoute) {
      String[] parts = cidr.split("/", 2);
      builder.addRoute(parts[0], Integer.parseInt(parts[1]));
    }

    if (ipv6) {
      builder.addAddress("fdfe:dcba:9876::1", 126);
      // Routes all IPv6 traffic through the tunnel.
      builder.addRoute("::", 0);
    }

    config.setDnsServers(dnsServers);
    for (String server : dnsServers) {
      builder.addDnsServer(server);
    }
    if (ipv6) {
      // Replaces the earlier list with the four IPv4 servers followed by the two IPv6 ones, six in
      // total.
      config.setDnsServers(ArrayUtils.add(dnsServers, dnsServersV6));
      for (String server : dnsServersV6) {
        builder.addDnsServer(server);
      }
    }

    tunFd = builder.establish();
    // establish returns null when the interface cannot be created, and the start then fails.
    if (tunFd == null) {
      return false;
    }
    // detachFd passes ownership of the raw descriptor to the core, so the ParcelFileDescriptor no
    // longer closes it.
    config.setTunFd(tunFd.detachFd());
    // getProxyAddr answers this as the port the core listens on.
    proxyPort = config.getSocksPort();

    CoreUtils.setEnv("LINK_BUFFER_SIZE", "16");
    CoreUtils.setEnv("DOMAIN_SNIFFING", "true");
    // The core is started only after the environment values are set.
    new Thread(() -> runLeaf(config)).start();
    return true;
  }

  @Override
  protected void onStop() {
    Leaf.stop();
    stopSelf();
    tunFd = null;
  }
}
