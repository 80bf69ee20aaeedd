package com.solsatra.android.GloftRF14;

public final class SessionState {
    static boolean paymentPending = false;
    static String pendingCode = null;
    static String pendingMessage = null;
    static boolean paymentCompleted = false;
}
