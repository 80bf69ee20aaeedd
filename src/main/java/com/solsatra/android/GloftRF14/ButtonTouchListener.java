package com.solsatra.android.GloftRF14;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

/**
 * On release, clicks a button that has no focus. Returning false lets the view still handle the
 * event itself.
 */
final class ButtonTouchListener implements View.OnTouchListener
{

	ButtonTouchListener(SmsLayoutModel smsModel) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnTouchListener#onTouch()
	 */
	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		/*
		 * Force the click event if the user touched somewhere else other than the actual button
		 */
		Button currentButton = null;
		try {
			currentButton = (Button) view;
			if (event.getAction() == MotionEvent.ACTION_UP && !currentButton.hasFocus()) {
				currentButton.performClick();
			}
		} catch (Exception e) {
			// ImageButton is not a Button, so the first cast fails for it and it is handled here.
			// Any other view type throws from this block.
			ImageButton currentImageButton = (ImageButton) view;
			if (event.getAction() == MotionEvent.ACTION_UP && !currentImageButton.hasFocus()) {
				currentImageButton.performClick();
			}
		}
		return false;
	}
}
