package com.evlanex.suaraburungciblekpikat;

/**
 * Shows track info without metadata. Everything except the title and description is blanked so
 * nothing from the previous track remains.
 */
final class Audio271192ShowInfoTask
    implements Runnable
{

     Audio271192ShowInfoTask(Audio271192 audio271192, AudioItem audioitem)
    {
        owner = audio271192;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopRefreshSpinner();
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio271192 owner;
    final AudioItem item;
}
