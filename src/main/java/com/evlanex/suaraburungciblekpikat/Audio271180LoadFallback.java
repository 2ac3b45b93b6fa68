package com.evlanex.suaraburungciblekpikat;

/**
 * Shows the track-info dialog using only the item's own title and description after the "getting
 * track info" dialog and refresh animation are cleared.
 */
final class Audio271180LoadFallback implements Runnable {
	final Audio271180 owner;
	final AudioItem item;
	
	Audio271180LoadFallback(Audio271180 owner, AudioItem track) {
		this.owner = owner;
		this.item = track;
	}
	
	
	@Override
	public final void run() {
		this.owner.removeDialog(Audio271180.DIALOG_GETTING_TRACK_INFO);
		this.owner.stopRefreshAnimation();
    	// Reset runs before the fields are filled here, while the metadata callback resets after
    	// refreshing the views.
    	this.owner.resetTrackInfoState();   
    	
		this.owner.trackInfoTitle = this.item.title;
		// Cleared to empty strings so values from an earlier track do not remain.
		this.owner.trackInfoArtist = "";
    	this.owner.trackInfoAlbum = "";
    	this.owner.trackInfoYear = "";
    	this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		this.owner.refreshTrackViews();

    	this.owner.showingTrackInfo = true;
    	this.owner.showDialog(Audio271180.DIALOG_TRACK_INFO);
    }
}
