/*
 * Runs the sign-in and wall-post screen. onCreate restores a saved token, expiry and user id into
 * the shared static session. An invalid session starts authorization through LoginAuthListener; a
 * valid one shows the post controls and asks for the profile at once. Request callbacks come back
 * on RequestThread and reach the views through runOnUiThread, the handler or showError.
 */
package com.facebook.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsatra.android.GloftRF14.R;
import com.solsatra.android.wrapper.AppContextHolder;

import app.display.AppState;

public class LoginActivity extends Activity {
	/**
	 * Set in onCreate; RequestCallback's default error hooks reach the screen through it.
	 */
	public static LoginActivity instance = null;
	public static String errorMessage = null;
	public static String APP_ID = "Set FACEBOOK_APP_ID in config.bat";
	private static final String[] permissions = new String[] { "publish_stream",
			"read_stream" };
	public static FacebookSession session = new FacebookSession("YOUR_FACEBOOK_APP_ID");
	private static String[] languages = { "EN", "FR", "DE", "ES", "IT", "BR",
			"TR", "RU", "PL", "VI", "TH" };
	public static String language = "EN";
	// Localized strings are consecutive resource ids; this index is added to pick the current language.
	public static int languageIndex = 0;
	TextView statusText;
	Button postButton;
	FacebookRequests facebookRequests;
	ImageView userPic;
	ImageView appPic;
	EditText commentField;
	ProgressDialog progressDialog;
	Handler handler = new Handler();
	SharedPreferences prefs;
	private ProgressDialog loadingDialog;

	/**
	 * Must run on the UI thread, because it updates views and shows the dialog;
	 * ProfileRequestCallback gets the answer on the request thread. With languageIndex 1 the text
	 * is the string id that follows facebook_connected_EN.
	 */
	public final void requestProfile() {
		statusText.setText(getString(R.string.facebook_connected_EN + languageIndex));
		Bundle bundle = new Bundle();
		bundle.putString("fields", "name, picture");
		progressDialog.setMessage(getString(R.string.facebook_loading_profile_EN + languageIndex));
		progressDialog.show();
		facebookRequests.request("me", bundle, "GET",
				new ProfileRequestCallback(this), null);
	}

	/**
	 * Ends the progress dialog of a failed request and shows why in the status text; the request
	 * thread may call it.
	 */
	final void showError(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.cancel();
				statusText.setText(message);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		session.onActivityResult(requestCode, resultCode, data);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set before any request can start, because the default error hooks in RequestCallback use
		// it.
		instance = this;
		errorMessage = getString(R.string.FACEBOOK_FAILED_TO_RECEIVE_ACCESS_TOKEN);
		String lang = language;
		// Ends with the position of language in languages, for example DE gives 2. A code that is
		// not listed leaves 0, since each failed test resets it.
		for (int i = 0; i < languages.length; i++) {
			if (lang.equals(languages[i])) {
				languageIndex = i;
				break;
			}
			languageIndex = 0;
		}
		setContentView(R.layout.facebook_layout_main);
		if (session == null) {
			session = new FacebookSession(APP_ID);
		}
		facebookRequests = new FacebookRequests(session);
		statusText = ((TextView) findViewById(R.id.txt));
		statusText.setText("");
		userPic = ((ImageView) findViewById(R.id.user_pic));
		appPic = ((ImageView) findViewById(R.id.app_pic));
		commentField = ((EditText) findViewById(R.id.editComment));
		commentField.setHint(R.string.facebook_comment_hint_EN + languageIndex);
		postButton = ((Button) findViewById(R.id.postButton));
		postButton.setText(R.string.facebook_post_EN + languageIndex);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		commentField.setOnKeyListener(new CommentKeyListener(this));
		postButton.setOnClickListener(new PostClickListener(this));
		// These are the host activity's private preferences. LoginAuthListener and
		// ProfileRequestCallback write access_token, access_expires and user_uid through this same
		// object.
		prefs =  AppContextHolder.getActivity().getPreferences(MODE_PRIVATE);
		String session_token = prefs.getString("access_token", null);
		long expires_time = prefs.getLong("access_expires", 0);
		if (session_token != null) {
			session.setAccessToken(session_token);
		}
		// A stored 0 means no expiry was saved, so the session keeps its own.
		if (expires_time != 0) {
			session.setExpiresAt(expires_time);
		}
		String session_uid = prefs.getString("user_uid", null);
		if (session_uid != null) {
			ImageApplication.userId = session_uid;
		}
		// The comment field and post button stay hidden until LoginAuthListener.onSuccess shows
		// them and requests the profile.
		if (!session.isValid()) {
			commentField.setVisibility(View.INVISIBLE);
			postButton.setVisibility(View.INVISIBLE);
			appPic.setImageBitmap(null);
			session.authorize(this, permissions, -1, new LoginAuthListener(this));
		} else {
			commentField.setVisibility(View.VISIBLE);
			postButton.setVisibility(View.VISIBLE);
			appPic.setImageResource(R.drawable.icon);
			requestProfile();
		}
		// Cleared again in onKeyUp, LoginAuthListener.onCancel and ToastRunnable, the paths that
		// finish this screen.
		AppState.loginActive = true;
		getIntent().getBooleanExtra("quicklogin", false);
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setMessage(getString(R.string.facebook_loading_EN + languageIndex));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// A failure in finish is ignored and Back still counts as handled; other keys return false
		// and are not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				AppState.loginActive = false;
				finish();
			} catch (Exception ex) {
			}
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (session == null)
			return;
		// An invalid session clears the user picture; a valid one is restored with no listener.
		if (!session.isValid()) {
			userPic.setImageBitmap(null);
		} else {
			session.restoreSession(this, null);
		}
	}


}
