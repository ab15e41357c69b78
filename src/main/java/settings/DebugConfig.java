/*
 * The values are static and volatile: a value set on one thread is seen on others and lasts until
 * set again, across tests in one process too.
 */
package settings;

/** The debug flag and instance id that the Dart side sets through utils `init`. */
public final class DebugConfig {
  private static volatile boolean debug;
  private static volatile String instanceId;

  public static boolean isDebug() { return debug; }

  public static void setDebug(boolean debug) { DebugConfig.debug = debug; }

  public static void setInstanceId(String instanceId) { DebugConfig.instanceId = instanceId; }
}
