// Stand-in for the native proxy core, which can't be had here: run keeps the config it was given
// and blocks until stop, as the core runs until it is stopped; no traffic is proxied.
package org.proxism.proxi.leaf;

public final class Leaf {
  private static String config;
  private static boolean running;

  public static synchronized void run(String config, int runtimeId, int flags) {
    Leaf.config = config;
    running = true;
    while (running) {
      try {
        Leaf.class.wait();
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  public static synchronized void stop() {
    running = false;
    Leaf.class.notifyAll();
  }

  public static String version() {
    return "stand-in 0.1";
  }

  /** The config of the last run, for the start example and tests. */
  public static synchronized String getConfig() {
    return config;
  }

  public static synchronized boolean isRunning() {
    return running;
  }
}
