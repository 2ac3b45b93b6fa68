package com.evlanex.suaraburungciblekpikat;

/**
 * Shows the track-info dialog using only the item's own title and description after the progress
 * dialog is removed and the refresh action is hidden.
 */
final class Audio271188LoadFallback implements Runnable {
	final Audio271188 owner;
	final AudioItem item;
	
	Audio271188LoadFallback(Audio271188 owner, AudioItem track) {
		this.owner = owner;
		this.item = track;
	}
	
	
	@Override
	public final void run() {
		this.owner.removeDialog(Audio271188.DIALOG_GETTING_TRACK_INFO_ID);
		this.owner.hideRefreshAction();
    	// Reset runs before the fields are filled here, while the metadata callback resets after
    	// refreshing the views.
    	this.owner.resetTrackInfoState();   
    	
		this.owner.m_trackInfoTitle = this.item.title;
		// Cleared to empty strings so values from an earlier track do not remain.
		this.owner.m_trackInfoArtist = "";
    	this.owner.m_trackInfoAlbum = "";
    	this.owner.m_trackInfoYear = "";
    	this.owner.m_trackInfoShoutcast = "";
		this.owner.m_trackInfoDescription = this.item.description;
		
		this.owner.refreshTrackViews();

    	this.owner.m_showingTrackInfo = true;
    	this.owner.showDialog(Audio271188.DIALOG_TRACK_INFO_ID);
    }
}
