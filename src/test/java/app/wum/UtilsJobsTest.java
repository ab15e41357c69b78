/*
 * Tests the utils channel's methods through DartSide, with a new activity for each test. close
 * tears down the services, the core and the activity, removes every Timber tree and resets the
 * debug flag, so no test sees another's state.
 */
package app.wum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.proxism.proxi.leaf.Leaf;
import org.robolectric.RobolectricTestRunner;

import settings.DebugConfig;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class UtilsJobsTest {
  private final DartSide dart = new DartSide(false);

  @After
  public void close() {
    dart.close();
    Timber.uprootAll();
    DebugConfig.setDebug(false);
  }

  private DartSide.Answer call(String method, Object arguments) {
    return dart.call("utils", method, arguments);
  }

  @Test
  public void initInDebugPlantsTheDebugTree() {
    assertEquals(true, call("init", Map.of("debug", true, "instance", "i1")).value);
    assertTrue(DebugConfig.isDebug());
    // Index 0 relies on uprootAll in close, which leaves only the tree planted by this init.
    assertTrue(Timber.forest().get(0) instanceof Timber.DebugTree);
  }

  @Test
  public void embedDataMapsFieldNamesToStrings() {
    // The key comes from the EmbedDataKeys field name and the value from its string resource.
    assertEquals(Map.of("appName", "Wum"), call("getEmbedData", null).value);
  }

  @Test
  public void approxUdidIsTheSame32HexDigits() {
    Object udid = call("approxUdid", null).value;
    assertTrue(((String) udid).matches("[0-9a-f]{32}"));
    // A second call must give the same value, so the id stays the same within a run.
    assertEquals(udid, call("approxUdid", null).value);
  }

  @Test
  public void platformImageIsTheDrawableAsPng() {
    byte[] png = (byte[]) call("getPlatformImage", Map.of("name", "app_icon")).value;
    Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
    assertEquals(48, image.getWidth());
    // An unknown drawable name answers with the NOT_FOUND error code.
    assertEquals("NOT_FOUND", call("getPlatformImage", Map.of("name", "none")).errorCode);
  }

  @Test
  public void coreVersionBrandBackgroundAndUnknownCalls() {
    assertEquals(Leaf.version(), call("getCoreVersion", null).value);
    assertEquals("UNKNOWN_OS_BRAND", call("getOsBrand", null).errorCode);
    assertEquals(true, call("runOnBackground", null).value);
    assertTrue(call("other", null).notImplemented);
    // Unknown methods on both channels must answer notImplemented, not an error.
    assertTrue(dart.call("vpn", "other", null).notImplemented);
  }
}
