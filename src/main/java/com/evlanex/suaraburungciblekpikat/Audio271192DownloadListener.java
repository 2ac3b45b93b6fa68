/*
 * Forwards track-info download callbacks to the owning Audio271192, showing a loaded result for
 * the item captured at construction.
 */
package com.evlanex.suaraburungciblekpikat;

final class Audio271192DownloadListener implements TrackInfoDownloader.DownloadListener
{

    final Audio271192 owner;
    final AudioItem item;

    Audio271192DownloadListener(Audio271192 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        // The result is paired with the item stored in this listener, so each listener instance
        // serves a single track.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        switch(errorCode)
        {
        default:
            return;

        // Only codes -1 and -3 keep the URL in owner.lastBadHtml. Every other code is ignored.
        case -1: 
        case -3: 
            owner.lastBadHtml = url;
            break;
        }
        return;
    }
}
