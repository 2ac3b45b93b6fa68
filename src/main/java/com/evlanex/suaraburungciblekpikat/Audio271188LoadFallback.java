package com.evlanex.suaraburungciblekpikat;

final class Audio271188LoadFallback implements Runnable {
	final Audio271188 owner;
	final AudioItem item;
	
	Audio271188LoadFallback(Audio271188 owner, AudioItem track) {
		this.owner = owner;
		this.item = track;
	}
	
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.hideRefreshAction();
    	// Unlike the metadata callback, the reset happens before the fields are filled.
    	this.owner.resetTrackInfoState();   
    	
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
    	this.owner.trackInfoAlbum = "";
    	this.owner.trackInfoYear = "";
    	this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		this.owner.refreshTrackViews();

    	this.owner.showingTrackInfo = true;
    	this.owner.showDialog(2);
    }
}
