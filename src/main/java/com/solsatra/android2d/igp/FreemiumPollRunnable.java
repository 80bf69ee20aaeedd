/*
 * Polls on its own thread for a freemium download link, then closes the given activity with result
 * 101 if IGPDownloadFreemium.requestDownloadLink ever returns true, or 102 after six failed
 * attempts.
 */
package com.solsatra.android2d.igp;

final class FreemiumPollRunnable implements Runnable
{
    private IGPDownloadFreemium activity;

    FreemiumPollRunnable(final IGPDownloadFreemium activity) {
        this.activity = activity;
    }

    // Polls up to six times, four seconds apart, then reports the outcome
    @Override
    public final void run() {
        int attempts = 0;
        // fetchSucceeded is static and shared, so it is reset before polling and read after the
        // loop ends.
        IGPDownloadFreemium.fetchSucceeded = false;
        while (attempts < 6) {
            ++attempts;
            try {
                // The wait comes before each request, so the first request is made only after four
                // seconds. An interrupt is swallowed and polling continues.
                Thread.sleep(4000L);
            }
            catch (InterruptedException ex) {
            }
            if (IGPDownloadFreemium.requestDownloadLink()) {
                IGPDownloadFreemium.fetchSucceeded = true;
                break;
            }
        }
        if (IGPDownloadFreemium.fetchSucceeded) {
            this.activity.setResult(101);
            this.activity.finish();
        }
        else {
            this.activity.setResult(102);
            this.activity.finish();
        }
    }
}
