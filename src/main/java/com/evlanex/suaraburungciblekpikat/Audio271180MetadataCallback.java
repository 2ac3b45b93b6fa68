package com.evlanex.suaraburungciblekpikat;

/**
 * Fills the owner's track-info fields from fetched metadata and then shows the track-info dialog.
 * Title and description always come from the item; artist, album and year come from the metadata
 * when present.
 */
final class Audio271180MetadataCallback implements MetadataCallback {
	final Audio271180 owner;
	final AudioItem item;
	
	Audio271180MetadataCallback(Audio271180 owner, AudioItem track) {
		this.owner = owner;
		this.item = track;
	}
	
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
    	this.owner.removeDialog(Audio271180.DIALOG_GETTING_TRACK_INFO);
		this.owner.stopRefreshAnimation();
		
		this.owner.trackInfoTitle = this.item.title;
		
		// A null result still opens the dialog, with artist, album and year left empty.
		if (metadata != null) {
			this.owner.trackInfoArtist = metadata.artist;
			this.owner.trackInfoAlbum = metadata.album;
			this.owner.trackInfoYear = metadata.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Views are refreshed before the dialog is shown so it displays the new values.
		this.owner.refreshTrackViews();
		
		this.owner.showingTrackInfo = true;
    	this.owner.resetTrackInfoState();
    	this.owner.showDialog(Audio271180.DIALOG_TRACK_INFO);		
	}
}
