/*
 * Hands the layout id stored in a ScreenTimerTask to that task's owner through setLayout, reading
 * both fields only when it runs.
 */
package com.solsatra.android.GloftRF14;

/**
 * Shows the screen that a ScreenTimerTask was scheduled for; runs on the UI thread.
 */
final class ScreenUpdateTask implements Runnable
{
  private final ScreenTimerTask task;

  ScreenUpdateTask(ScreenTimerTask task) {
    this.task = task;
  }

  @Override
  public final void run() {
    task.owner.setLayout(task.screenId);
  }
}
