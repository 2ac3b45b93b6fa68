package com.evlanex.suaraburungciblekpikat;

import android.widget.Toast;

/**
 * Closes the "getting track info" dialog and shows a long toast saying the track info could not be
 * fetched.
 */
final class Audio271188ToastFailure implements Runnable {
	final Audio271188 owner;
	
	Audio271188ToastFailure(Audio271188 owner) {
		this.owner = owner;
	}
	
	
	@Override
	public final void run() {
		this.owner.removeDialog(Audio271188.DIALOG_GETTING_TRACK_INFO_ID);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
