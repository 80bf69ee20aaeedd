/*
 * Process-wide payment and session flags, kept as static fields that start as false or null.
 */
package com.solsatra.android.GloftRF14;

public final class SessionState {
    static boolean paymentPending = false;
    static String pendingCode = null;
    static String pendingMessage = null;
    static boolean paymentCompleted = false;
    static boolean active = false;
    static boolean testMode = false;
    static String countryOverride = null;
}
