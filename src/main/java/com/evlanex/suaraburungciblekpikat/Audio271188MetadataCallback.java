package com.evlanex.suaraburungciblekpikat;

/**
 * Fills the owner's m_trackInfo fields from fetched metadata and then shows the track-info dialog.
 * Title and description always come from the item; artist, album and year come from the metadata
 * when present.
 */
final class Audio271188MetadataCallback implements MetadataCallback {
	final Audio271188 owner;
	final AudioItem item;
	
	Audio271188MetadataCallback(Audio271188 owner, AudioItem track) {
		this.owner = owner;
		this.item = track;
	}
	
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
    	this.owner.removeDialog(Audio271188.DIALOG_GETTING_TRACK_INFO_ID);		
		this.owner.hideRefreshAction();
		
		this.owner.m_trackInfoTitle = this.item.title;
		
		// A null result still opens the dialog, with artist, album and year left empty.
		if (metadata != null) {
			this.owner.m_trackInfoArtist = metadata.artist;
			this.owner.m_trackInfoAlbum = metadata.album;
			this.owner.m_trackInfoYear = metadata.year;
		}
		else {
			this.owner.m_trackInfoArtist = "";
			this.owner.m_trackInfoAlbum = "";
			this.owner.m_trackInfoYear = "";
		}

		this.owner.m_trackInfoShoutcast = "";
		this.owner.m_trackInfoDescription = this.item.description;
		// Views are refreshed before the dialog is shown so it displays the new values.
		this.owner.refreshTrackViews();
		
		this.owner.m_showingTrackInfo = true;
    	this.owner.resetTrackInfoState();
    	this.owner.showDialog(Audio271188.DIALOG_TRACK_INFO_ID);		
	}
}
