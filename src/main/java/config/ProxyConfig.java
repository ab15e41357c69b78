/*
 * Keeps the proxy core's config as one mutable JSONObject and edits it in place. The setters
 * create any log, dns, inbounds or settings object they need through section and put, and inbound
 * finds the first inbound of a given protocol. toString builds the text handed to the core; with
 * mode GLOBAL it copies every top-level key except router into a new object. Setters must run
 * before toString for their changes to reach that text.
 */
package config;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import settings.ProxyMode;

/**
 * The proxy core's JSON configuration (log, dns, inbounds, outbounds, router). The last one parsed
 * is the current one, which the VPN service hands to the core.
 */
public class ProxyConfig {
  /**
   * Replaced by every parse, even when the caller drops the result; volatile so a reader on
   * another thread sees the latest parse.
   */
  private static volatile ProxyConfig current;

  private final JSONObject json;
  /**
   * Starts as SMART, so toString keeps the router until setMode(GLOBAL) is called.
   */
  private ProxyMode mode = ProxyMode.SMART;

  private ProxyConfig(JSONObject json) {
    this.json = json;
  }

  /** Parses the conf text and makes it the current config. Bad text throws. */
  public static ProxyConfig parse(String text) throws JSONException {
    ProxyConfig config = new ProxyConfig(new JSONObject(text));
    current = config;
    return config;
  }

  public static ProxyConfig getCurrent() {
    return current;
  }

  /** GLOBAL leaves the router out of what the core gets; SMART keeps the conf's rules. */
  public void setMode(ProxyMode mode) {
    this.mode = mode;
  }

  public void setLogLevel(String level) {
    // Overwrites any level the conf text had.
    put(section(json, "log"), "level", level);
  }

  public void setDnsServers(String[] servers) {
    // Replaces the whole servers array, so servers listed in the conf text are lost.
    put(section(json, "dns"), "servers", new JSONArray(Arrays.asList(servers)));
  }

  /** Puts the tunnel's fd into the tun inbound's settings, adding a tun inbound if there is none. */
  public void setTunFd(int fd) {
    // Only the first inbound with protocol tun is changed. A conf without one gets a new one
    // appended after its other inbounds; after a single socks inbound it lands at index 1.
    JSONObject tun = inbound("tun");
    if (tun == null) {
      tun = new JSONObject();
      put(tun, "protocol", "tun");
      JSONArray inbounds = json.optJSONArray("inbounds");
      if (inbounds == null) {
        inbounds = new JSONArray();
        put(json, "inbounds", inbounds);
      }
      inbounds.put(tun);
    }
    // Overwrites any fd already in the settings, and creates the settings object when it is
    // missing.
    put(section(tun, "settings"), "fd", fd);
  }

  public boolean isIpv6Enabled() {
    // False when the conf has no ipv6 key.
    return json.optBoolean("ipv6");
  }

  /** The port of the socks inbound, 0 when there is none. */
  public int getSocksPort() {
    JSONObject socks = inbound("socks");
    // optInt also gives 0 when the socks inbound has no port.
    return socks == null ? 0 : socks.optInt("port");
  }

  private JSONObject inbound(String protocol) {
    JSONArray inbounds = json.optJSONArray("inbounds");
    // The null check in the loop condition covers a conf without inbounds; entries that are not
    // objects are skipped.
    for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
      JSONObject inbound = inbounds.optJSONObject(i);
      if (inbound != null && protocol.equals(inbound.optString("protocol"))) {
        return inbound;
      }
    }
    return null;
  }

  private static JSONObject section(JSONObject parent, String name) {
    // A key holding something other than an object gets a new empty object in its place.
    JSONObject section = parent.optJSONObject(name);
    if (section == null) {
      section = new JSONObject();
      put(parent, name, section);
    }
    return section;
  }

  private static void put(JSONObject object, String name, Object value) {
    try {
      object.put(name, value);
    } catch (JSONException e) {
      // Turns org.json's checked exception into an unchecked one, so the setters need no throws
      // clause.
      throw new IllegalArgumentException(e);
    }
  }

  /** The JSON text that the core runs on. */
  @Override
  public String toString() {
    if (mode != ProxyMode.GLOBAL) {
      return json.toString();
    }
    // Copying into a new object leaves json untouched, so switching back to SMART brings the
    // router back.
    JSONObject global = new JSONObject();
    for (Iterator<String> names = json.keys(); names.hasNext(); ) {
      String name = names.next();
      if (!"router".equals(name)) {
        put(global, name, json.opt(name));
      }
    }
    return global.toString();
  }
}
