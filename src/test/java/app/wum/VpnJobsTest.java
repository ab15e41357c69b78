/*
 * Tests the vpn channel end to end under Robolectric, with DartSide playing the consent dialog and
 * the service start. The tests then check the config the core was run with, the tunnel recorded by
 * ShadowVpnServiceBuilder, the notification and the state events. close in @After stops whatever a
 * test left running.
 */
package app.wum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.proxism.proxi.leaf.Leaf;
import org.robolectric.RobolectricTestRunner;

import fotiaoqiang.site.R;
import shadows.ShadowVpnServiceBuilder;
import vpn.BaseVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest {
  /**
   * Left without its closing brace so tests can append keys. CONF + "}" is a complete conf with
   * one socks inbound on port 1086 and an empty router; CONF + ", \"ipv6\": true}" adds ipv6.
   */
  private static final String CONF =
      "{\"inbounds\": [{\"protocol\": \"socks\", \"port\": 1086}], \"router\": {\"rules\": []}";
  /**
   * The expected DNS servers, in this order, on both the core config and the tunnel.
   */
  private static final List<String> DNS = List.of("223.5.5.5", "119.29.29.29", "8.8.8.8", "1.1.1.1");

  private final DartSide dart = new DartSide(false);

  @After
  public void close() {
    dart.close();
  }

  private DartSide.Answer connect(String conf, boolean global) {
    return dart.call("vpn", "connect", Map.of("conf", conf, "global", global, "foreground", true));
  }

  @Test
  public void connectStartsTheTunnelAndTheCoreOnce() throws Exception {
    assertEquals(true, connect(CONF + "}", false).value);
    // Exactly two states, STARTING then STARTED, with no repeats.
    assertEquals(List.of("STARTING", "STARTED"), dart.states);

    JSONObject core = new JSONObject(Leaf.getConfig());
    // The level is error even though CONF has no log section.
    assertEquals("error", core.getJSONObject("log").getString("level"));
    assertEquals(new JSONArray(DNS), core.getJSONObject("dns").getJSONArray("servers"));
    // Index 1 is the tun inbound that setTunFd appends after CONF's socks inbound at index 0.
    assertTrue(core.getJSONArray("inbounds").getJSONObject(1).getJSONObject("settings").getInt("fd") > 0);
    // A SMART connect keeps the router in the core's text.
    assertTrue(core.has("router"));
    ShadowVpnServiceBuilder tunnel = ShadowVpnServiceBuilder.lastEstablished;
    // The address is recorded with its prefix length, as ShadowVpnServiceBuilder.addAddress writes
    // it.
    assertEquals(List.of("172.19.0.1/30"), tunnel.addresses);
    assertEquals(DNS, tunnel.dnsServers);
    String[] bypass = dart.activity.getResources().getStringArray(R.array.bypass_private_route);
    assertEquals(Arrays.asList(bypass), tunnel.routes);
    // The data files the core reads must be in the files folder after connect.
    assertTrue(new File(dart.activity.getFilesDir(), "geo.mmdb").length() > 0);
    assertTrue(new File(dart.activity.getFilesDir(), "site.dat").length() > 0);

    Notification notification = shadowOf(dart.services.get(0).get()).getLastForegroundNotification();
    // The title's $app_name placeholder is replaced by the app's name.
    assertEquals("Wum is running", notification.extras.getString(Notification.EXTRA_TITLE));

    // A second start command to the same service, with id 2, must neither start the core again nor
    // add states.
    dart.services.get(0).startCommand(0, 2);
    dart.settle(null);
    assertEquals(List.of("STARTING", "STARTED"), dart.states);
  }

  @Test
  public void ipv6AddsItsServersAndRouteAndGlobalLeavesTheRouterOut() throws Exception {
    connect(CONF + ", \"ipv6\": true}", true);
    JSONObject core = new JSONObject(Leaf.getConfig());
    // ipv6 adds two DNS servers, six in all, so the last is at index 5.
    assertEquals(DNS.size() + 2, core.getJSONObject("dns").getJSONArray("servers").length());
    assertEquals("2001:4860:4860::8844", core.getJSONObject("dns").getJSONArray("servers").get(5));
    // A global connect leaves the router out of the core's text.
    assertFalse(core.has("router"));
    assertTrue(ShadowVpnServiceBuilder.lastEstablished.routes.contains("::/0"));
    // On the tunnel the first added IPv6 server sits right after the four DNS servers, at index 4.
    assertEquals("2001:4860:4860::8888", ShadowVpnServiceBuilder.lastEstablished.dnsServers.get(4));
  }

  @Test
  public void badConfAndRefusedPermissionAreErrors() {
    // Unparsable conf text answers CONFIGURATION_ERROR.
    assertEquals("CONFIGURATION_ERROR", connect("{", false).errorCode);
    dart.grantVpn = false;
    // With grantVpn false, settle cancels the consent dialog.
    assertEquals("USER_DENIED", connect(CONF + "}", false).errorCode);
    // Neither failure starts a service.
    assertTrue(dart.services.isEmpty());
  }

  @Test
  public void proxyAddressIsTheSocksPort() {
    connect(CONF + "}", false);
    // The socks port from the conf, on address 0.0.0.0.
    assertEquals("socks5://0.0.0.0:1086", dart.call("vpn", "getProxyAddr", null).value);
    dart.call("vpn", "disconnect", null);
    connect("{\"inbounds\": []}", false);
    // An empty inbounds array makes getSocksPort return 0, which is answered as NOT_READY.
    assertEquals("NOT_READY", dart.call("vpn", "getProxyAddr", null).errorCode);
  }

  @Test
  public void disconnectStopsTheCoreAndRemovesTheNotification() {
    connect(CONF + "}", false);
    assertEquals(true, dart.call("vpn", "disconnect", null).value);
    assertEquals(List.of("STARTING", "STARTED", "STOPPING", "STOPPED"), dart.states);
    assertFalse(Leaf.isRunning());
    // The foreground notification is removed on disconnect.
    assertTrue(shadowOf(dart.services.get(0).get()).isForegroundStopped());
    // getInstance returns null once stopped, so settle no longer sees a service.
    assertNull(BaseVpnService.getInstance());
  }

  @Test
  public void destroyedServiceStopsTheCore() {
    connect(CONF + "}", false);
    // Destroying the service directly must still send STOPPING and STOPPED and stop the core.
    dart.services.get(0).destroy();
    dart.settle(null);
    assertEquals(List.of("STARTING", "STARTED", "STOPPING", "STOPPED"), dart.states);
    assertFalse(Leaf.isRunning());
  }

  @Test
  public void observeSendsTheStateUntilCancelled() {
    connect(CONF + "}", false);
    assertEquals(true, dart.call("vpn", "observe", null).value);
    // observe sends the current state at once, hence STARTED a second time.
    assertEquals(List.of("STARTING", "STARTED", "STARTED"), dart.states);
    dart.messenger.cancel(DartSide.STATE);
    dart.call("vpn", "disconnect", null);
    // After cancel, the STOPPING and STOPPED of the disconnect are not recorded.
    assertEquals(3, dart.states.size());
  }

  @Test
  public void refusedTunnelStopsAtOnce() {
    // No consent was given in this test, so establish returns null and the service stops right
    // after STARTING.
    dart.startService(new Intent());
    dart.settle(null);
    assertEquals(List.of("STARTING", "STOPPING", "STOPPED"), dart.states);
  }

  @Test
  public void destroyedActivityNoLongerRelaysStates() {
    // The service still starts, but its states must no longer reach the listener.
    dart.activityController.pause().stop().destroy();
    dart.startService(new Intent());
    dart.settle(null);
    assertTrue(dart.states.isEmpty());
  }
}
