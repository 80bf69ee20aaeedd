/*
 * Gives the screenshot screen's close and skip controls a pressed look while touched and acts on
 * release: close returns to main, while skip or the hint layout starts a download. The action runs
 * only if the release point passes IGP.containsPoint for the target view.
 */
package com.solsatra.android2d.igp;

import android.view.MotionEvent;
import android.view.View;

import com.solsatra.android.GloftRF14.R;

/**
 * Listen to screenshot events.
 * 
 */
final class ScreenshotTouchListener implements View.OnTouchListener {

	private IGPScreenshot screenshot;

	ScreenshotTouchListener(IGPScreenshot screenshot) {
		this.screenshot = screenshot;
	}

	/**
	 * The skip button and the hint layout share one look, so touching either swaps the skip
	 * button's background.
	 */
	private void updateButtonState(int buttonId, boolean selected) {
		if (buttonId == R.id.wigp_btn_screenshot_close) {
			if (selected) {
				screenshot.closeButton.setBackgroundResource(R.drawable.wigp_style_button_close_press);
			} else {
				screenshot.closeButton.setBackgroundResource(R.drawable.wigp_style_button_close);
			}
		} else if (buttonId == R.id.wigp_btn_screenshot_skip || buttonId == R.id.wigp_layout_tv_screenshot_hint) {
			if (selected) {
				screenshot.skipButton.setBackgroundResource(R.drawable.wigp_style_button_next_press);
			} else {
				screenshot.skipButton.setBackgroundResource(R.drawable.wigp_style_button_next);
			}
		}
	}

	@Override
	public final boolean onTouch(View view, MotionEvent ev) {
		int viewId = view.getId();
		// ACTION_MASK strips the pointer index bits, so the switch sees only the action type.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				updateButtonState(viewId, true);
				break;
			case MotionEvent.ACTION_UP:
				updateButtonState(viewId, false);
				// For the skip button, the release point is tested against hintLayout rather than
				// against the button itself.
				if (IGP.containsPoint(ev.getRawX(), ev.getRawY(), viewId == R.id.wigp_btn_screenshot_skip ? screenshot.hintLayout : view)) {
					if (viewId == R.id.wigp_btn_screenshot_close) {
						screenshot.returnToMain();
					} else if (viewId == R.id.wigp_btn_screenshot_skip || viewId == R.id.wigp_layout_tv_screenshot_hint) {
						IGPScreenshot.startDownload(screenshot);
					}
				}
				break;
		}
		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// runs.
		return false;
	}
}
