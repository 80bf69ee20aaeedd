/*
 * Copies the static IGPLoading.loadStep into the loading activity's progress bar on a 0 to 8
 * scale; ProgressBar clamps steps outside that range, and a null bar is skipped.
 */
package com.solsatra.android2d.igp;

final class LoadingProgressRunnable implements Runnable
{
    private IGPLoading loadingActivity;

    LoadingProgressRunnable(final IGPLoading loadingActivity) {
        this.loadingActivity = loadingActivity;
    }

    @Override
    public final void run() {
        final int loadStep = IGPLoading.loadStep;
        if (this.loadingActivity.progressBar != null) {
            this.loadingActivity.progressBar.setMax(8);
            this.loadingActivity.progressBar.setProgress(loadStep);
        }
    }
}
