/*
 * Thin getters over the platform TelephonyManager and the Build fields; each call asks the
 * platform again and nothing is cached.
 */
package com.solsatra.android.GloftRF14;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * The SIM, network and device facts that the profile request sends.
 */
public final class TelephonyInfo
{
  /**
   * Fetched when the object is built, so SmsWrapperSettings must already hold a context, which
   * Start.onCreate sets.
   */
  private final TelephonyManager manager = (TelephonyManager)SmsWrapperSettings.getContext().getSystemService(Context.TELEPHONY_SERVICE);

  public final String getSimOperator() { return manager.getSimOperator(); }
  public final String getNetworkCountryIso() { return manager.getNetworkCountryIso(); }
  public final String getNetworkOperator() { return manager.getNetworkOperator(); }
  public final String getNetworkOperatorName() { return manager.getNetworkOperatorName(); }
  public final String getSimCountryIso() { return manager.getSimCountryIso(); }
  public final String getSimOperatorName() { return manager.getSimOperatorName(); }
  /**
   * The platform may return null or an empty string here when the SIM does not store the number.
   */
  public final String getLineNumber() { return manager.getLine1Number(); }
  public final String getBuildDevice() { return Build.DEVICE; }
  public final String getBuildModel() { return Build.MODEL; }
  public final boolean isNetworkRoaming() { return manager.isNetworkRoaming(); }
  public final int getSimState() { return manager.getSimState(); }

  /**
   * Returns a new DownloadState on every call and reads nothing from the manager.
   */
  public final DownloadState getCarrierInfo() { return new DownloadState(); }
}
