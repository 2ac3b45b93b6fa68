package com.evlanex.suaraburungciblekpikat;

/**
 * Passes download events for one item back to its owner.
 */
final class Audio271192DownloadListener implements TrackInfoDownloader.DownloadListener
{

    final Audio271192 owner;
    final AudioItem item;

    Audio271192DownloadListener(Audio271192 audio271192, AudioItem audioitem)
    {
        owner = audio271192;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        owner.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        default:
            return;

        // Only codes -1 and -3 keep the URL in owner.lastBadHtml. Every other code is ignored.
        case -1: 
        case -3: 
            owner.lastBadHtml = s;
            break;
        }
        return;
    }
}
