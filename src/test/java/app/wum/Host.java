/*
 * Reads the call file line by line, splits each line into channel, method and optional JSON
 * arguments, and sends it through DartSide. It prints each call with its answer, and state events
 * print as they arrive.
 */
package app.wum;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: MainActivity as Android starts it, under Robolectric, with the Dart side's
 * calls read from the file named by -Dcalls, one a line: `vpn|utils METHOD [JSON arguments]`.
 * Run it with `mvn -q test -Dtest=Host -Dcalls=FILE`.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
  @Test
  public void run() throws Exception {
    DartSide dart = new DartSide(true);
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      // The limit of 3 keeps spaces inside the JSON in the third part; lines with fewer than two
      // words, or starting with #, are skipped.
      String[] parts = line.trim().split("\\s+", 3);
      if (parts.length < 2 || parts[0].startsWith("#")) continue;
      System.out.println("> " + line.trim());
      Object arguments = parts.length > 2 ? new JSONObject(parts[2]) : null;
      System.out.println("  " + dart.call(parts[0], parts[1], arguments));
    }
    dart.close();
  }
}
