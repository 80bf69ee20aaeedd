/*
 * Holds a download's busy flag, message and error code, starting idle, empty and zero.
 */
package com.solsatra.android.GloftRF14;

public final class DownloadState
{
  private boolean busy;
  String message;
  private int errorCode;

  public DownloadState() {
      super();
      this.busy = false;
      this.message = "";
      this.errorCode = 0;
  }
}
