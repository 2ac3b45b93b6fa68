/*
 * Builds each of the three screens in turn with one Host. For each screen it checks that every
 * title from its "_track_titles" array appears as a row in order, that play is showing, pause is
 * hidden and the seek bar is disabled, and that the options menu has share, navigation and stop
 * items. It also checks that the menu starts with shuffle and repeat off and has no refresh item.
 */
package com.evlanex.suaraburungciblekpikat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Used as classes here. TrackInfoTest keeps a list of the same screens as name strings.
     */
    static final Class<?>[] SCREENS = {Audio271180.class, Audio271188.class, Audio271192.class};

    @Test
    public void eachScreenShowsItsTracksControlsAndMenu() {
        Host host = new Host();
        for (Class<?> type : SCREENS) {
            Activity screen = Robolectric.buildActivity(type.asSubclass(Activity.class)).setup().get();
            host.settle();
            String name = type.getSimpleName();
            String[] titles = screen.getResources().getStringArray(
                    screen.getResources().getIdentifier(name + "_track_titles", "array", screen.getPackageName()));
            RecyclerView list = screen.findViewById(R.id.recycler);
            // The row count must equal the title count, so every row is laid out at once.
            assertEquals(name, titles.length, list.getChildCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(name, titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
            }
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
            // The seek bar stays disabled until something plays.
            assertFalse(screen.findViewById(R.id.seekbar).isEnabled());

            ShadowActivity shadow = shadowOf(screen);
            Menu menu = shadow.getOptionsMenu();
            assertNotNull(name, menu.findItem(R.id.share));
            // Both modes start off, so their "off" radio items are the checked ones.
            assertTrue(name, menu.findItem(R.id.shuffle_mode_off).isChecked());
            assertTrue(name, menu.findItem(R.id.repeat_mode_off).isChecked());
            assertNotNull(name, menu.findItem(R.id.goto_current_track));
            assertNotNull(name, menu.findItem(R.id.stop));
            // The shipped lists have no remote playlist, so there is nothing to refresh.
            assertNull(name, menu.findItem(R.id.refresh));
        }
    }
}
