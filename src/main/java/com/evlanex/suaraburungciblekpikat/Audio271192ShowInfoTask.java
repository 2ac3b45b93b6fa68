/*
 * Runnable that opens the track-info dialog for one item without fetched metadata, so only the
 * item's title and description are filled in and the other track fields are emptied.
 */
package com.evlanex.suaraburungciblekpikat;

final class Audio271192ShowInfoTask
    implements Runnable
{

     Audio271192ShowInfoTask(Audio271192 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio271192.DIALOG_GET_TRACK_INFO);
        owner.stopRefreshSpinner();
        // The reset runs before the fields below are assigned, so it cannot clear them.
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio271192.DIALOG_TRACK_INFO);
    }

    final Audio271192 owner;
    final AudioItem item;
}
