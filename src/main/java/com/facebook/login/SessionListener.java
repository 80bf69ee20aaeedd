package com.facebook.login;

/**
 * Handed to FacebookSession.restoreSession and kept by MessengerConnection; the only caller passes
 * null, so no method is called on it.
 */
public interface SessionListener {
}
