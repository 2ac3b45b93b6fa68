/*
 * Callback that copies fetched metadata into the owner's track-info fields, then refreshes the
 * track views and opens the track-info dialog for the item captured at construction.
 */
package com.evlanex.suaraburungciblekpikat;

final class Audio271192MetadataCallback
    implements MetadataCallback
{

     Audio271192MetadataCallback(Audio271192 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        owner.removeDialog(Audio271192.DIALOG_GET_TRACK_INFO);
        owner.stopRefreshSpinner();
        owner.trackInfoTitle = item.title;
        // A null metadata still opens the dialog, with artist, album and year set to empty strings
        // so values from an earlier track are not shown.
        if(metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackViews();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoState();
        owner.showDialog(Audio271192.DIALOG_TRACK_INFO);
    }

    final Audio271192 owner;
    final AudioItem item;
}
