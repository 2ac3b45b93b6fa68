package com.evlanex.suaraburungciblekpikat;

import android.widget.Toast;

final class Audio271192ErrorTask
    implements Runnable
{

     Audio271192ErrorTask(Audio271192 audio271192)
    {
        owner = audio271192;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3, then shows a long toast; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio271192 owner;
}
