package com.evlanex.suaraburungciblekpikat;

final class Audio271188MetadataCallback implements MetadataCallback {
	final Audio271188 owner;
	final AudioItem item;
	
	Audio271188MetadataCallback(Audio271188 owner, AudioItem track) {
		this.owner = owner;
		this.item = track;
	}
	
	
	/**
	 * Title and description always come from the item. Artist, album and year come from metadata,
	 * or are empty when it is null.
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata) {
    	this.owner.removeDialog(3);		
		this.owner.hideRefreshAction();
		
		this.owner.trackInfoTitle = this.item.title;
		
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
		this.owner.refreshTrackViews();
		
		this.owner.showingTrackInfo = true;
    	// Here the state is reset after the fields are filled, just before the dialog is shown.
    	this.owner.resetTrackInfoState();
    	this.owner.showDialog(2);		
	}
}
