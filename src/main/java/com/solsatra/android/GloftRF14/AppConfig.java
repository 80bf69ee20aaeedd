/*
 * Static constants: three identical supported ids and a fixed user-agent string of device
 * properties.
 */
package com.solsatra.android.GloftRF14;

public final class AppConfig {
  public static String[] supportedIds = {"1146", "1146", "1146"};
  public static String USER_AGENT;
  static {
      AppConfig.USER_AGENT = "resolution|320240 chipset|MT6253 touch|1";
  }

  public AppConfig() {
      super();
  }
}
