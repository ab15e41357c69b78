/*
 * Field names become keys: getEmbedData maps appName to its string in the tests.
 */
package settings;

import fotiaoqiang.site.R;

/** Each public field holds the id of a string resource that the build embeds for the Dart side. */
public final class EmbedDataKeys {
  public static final int appName = R.string.app_name;
}
