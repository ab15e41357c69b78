/*
 * Constants only; other code reads the notification's resource ids through this package.
 */
package res;

import fotiaoqiang.site.R;

/** String resource ids of the VPN notification; $app_name stands for the app's name. */
public final class NotificationStrings {
  public static final int notificationTitle = R.string.notification_title;
  public static final int notificationText = R.string.notification_text;
}
