/*
 * Opens the link for the game shown on a screenshot screen when a dialog button is clicked, by
 * starting an ACTION_VIEW intent from that screen.
 */
package com.solsatra.android2d.igp;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Listen to link click events.
 * 
 */
final class LinkClickListener implements DialogInterface.OnClickListener {

	private IGPScreenshot screenshot;

	LinkClickListener(IGPScreenshot screenshot) {
		this.screenshot = screenshot;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// gameIndex picks the entry in IGP.entries, and that GameItem's own index, not gameIndex,
		// goes to getGameUrl.
		String url = IGP.getGameUrl(((GameItem) IGP.entries.get(screenshot.gameIndex)).index);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		screenshot.startActivity(intent);
	}
}
