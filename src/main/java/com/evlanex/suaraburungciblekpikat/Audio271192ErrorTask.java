/*
 * Runnable that removes the owner's get-track-info dialog and shows a long toast saying track info
 * could not be fetched.
 */
package com.evlanex.suaraburungciblekpikat;

import android.widget.Toast;

final class Audio271192ErrorTask
    implements Runnable
{

     Audio271192ErrorTask(Audio271192 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio271192.DIALOG_GET_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio271192 owner;
}
