package com.evlanex.suaraburungciblekpikat;

/**
 * Forwards track-info download results to an Audio271188 screen: a load shows the info for the
 * stored item, and some errors record the failing URL.
 */
final class Audio271188DownloadListener implements TrackInfoDownloader.DownloadListener {
	final Audio271188 owner;
	final AudioItem item;

	Audio271188DownloadListener(Audio271188 owner, AudioItem track) {
		this.owner = owner;
		this.item = track;
	}
	
	
	@Override
    public final void onLoaded(LoadResult result) {
    	this.owner.showTrackInfo(this.item, result);
    }

    
	@Override
    public final void onError(String url, int errorCode) {
    	// Only codes -1 and -3 store the URL in the owner's m_lastBadHtml; every other code is
    	// ignored.
    	switch (errorCode) {
    		case -3 :
    		case -1 : {
    			this.owner.m_lastBadHtml = url;
    			break;
    		}
    		default:
    			break;
    	}
    }
}
