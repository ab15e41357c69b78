package com.blankj.utilcode.util;

/** The VPN session label. */
public final class b_2 {
  public static String a() {
    return AppUtils.getAppName();
  }
}
