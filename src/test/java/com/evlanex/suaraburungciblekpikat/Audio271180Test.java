package com.evlanex.suaraburungciblekpikat;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio271180Test {
    private Host host;
    private Audio271180 screen;

    @Before
    public void start() {
        host = new Host();
        screen = Robolectric.buildActivity(Audio271180.class).setup().get();
        host.settle();
    }

    @Test
    public void aTappedRowPlays() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertEquals(AudioService.State.Preparing, host.audio.getState());
        host.play(300);
        assertEquals(AudioService.State.Playing, host.audio.getState());
        assertEquals("Falling chirp", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
