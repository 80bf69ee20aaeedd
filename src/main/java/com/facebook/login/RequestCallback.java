package com.facebook.login;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Only onComplete must be implemented; by default the error hooks print the stack trace.
 */
public abstract class RequestCallback {
	public abstract void onComplete(String response);

	public void onIoError(IOException exception) {
		exception.getMessage();
		exception.printStackTrace();
	}

	public void onFileNotFound(FileNotFoundException exception) {
		exception.getMessage();
		exception.printStackTrace();
	}

	public void onMalformedUrl(MalformedURLException exception) {
		exception.getMessage();
		exception.printStackTrace();
	}
}
