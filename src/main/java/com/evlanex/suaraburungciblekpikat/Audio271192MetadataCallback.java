package com.evlanex.suaraburungciblekpikat;

final class Audio271192MetadataCallback
    implements MetadataCallback
{

     Audio271192MetadataCallback(Audio271192 audio271192, AudioItem audioitem)
    {
        owner = audio271192;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        owner.removeDialog(Audio271192.DIALOG_GET_TRACK_INFO);
        owner.stopRefreshSpinner();
        owner.trackInfoTitle = item.title;
        if(trackmetadata != null)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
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
