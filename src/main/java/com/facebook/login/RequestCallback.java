package com.facebook.login;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Only onComplete must be implemented; by default the error hooks end the running screen's progress
 * dialog, show the error's message and print the stack trace.
 */
public abstract class RequestCallback {
	public abstract void onComplete(String response);

	public void onIoError(IOException exception) {
		LoginActivity.instance.showError(exception.getMessage());
		exception.printStackTrace();
	}

	public void onFileNotFound(FileNotFoundException exception) {
		LoginActivity.instance.showError(exception.getMessage());
		exception.printStackTrace();
	}

	public void onMalformedUrl(MalformedURLException exception) {
		LoginActivity.instance.showError(exception.getMessage());
		exception.printStackTrace();
	}
}
