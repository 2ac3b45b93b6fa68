package com.evlanex.suaraburungciblekpikat;

import android.widget.Toast;

/**
 * Closes the "getting track info" dialog and shows a long toast saying the track info could not be
 * fetched.
 */
final class Audio271180ToastFailure implements Runnable {
	final Audio271180 owner;
	
	Audio271180ToastFailure(Audio271180 owner) {
		this.owner = owner;
	}
	
	
	@Override
	public final void run() {
		this.owner.removeDialog(Audio271180.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
