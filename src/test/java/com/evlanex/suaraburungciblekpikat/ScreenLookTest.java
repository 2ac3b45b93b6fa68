/*
 * Runs each test once for each of the three screen classes, building that screen fresh in start().
 * One test finds the toolbar's title view and checks it against the screen's
 * "<SimpleName>_activity_title" string. It then checks that no Up button is shown and that the
 * player controls take the bar's and title's colours. The shuffle and repeat indicators must sit
 * channel by channel between those two colours. The other test gives every track a fixed length.
 * It then steps time in 100 ms slices and records which visibilities the elapsed-time view passes
 * through while playing, paused and playing again.
 */
package com.evlanex.suaraburungciblekpikat;

import android.app.Activity;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The title, colours and times each of the three screens shows. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenLookTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is one Class argument for the constructor, and the name pattern "{0}" labels
        // each run with that class.
        return Arrays.asList(new Object[][] {{Audio271180.class}, {Audio271188.class}, {Audio271192.class}});
    }

    private final Class<? extends Activity> type;
    private Host host;
    private Activity screen;

    public ScreenLookTest(Class<? extends Activity> type) {
        this.type = type;
    }

    @Before
    public void start() {
        host = new Host();
        // `setup()` takes the activity through create, start and resume and makes it visible
        // before the checks.
        screen = Robolectric.buildActivity(type).setup().get();
        host.settle();
    }

    @Test
    public void theActionBarShowsTheTitleAndLendsTheControlsItsColours() {
        Toolbar toolbar = screen.findViewById(R.id.action_bar);
        TextView title = null;
        // Keeps the last TextView child of the toolbar. If there were none, `title` would stay
        // null and the assertion would throw.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) {
                title = (TextView) toolbar.getChildAt(i);
            }
        }
        // Looks the string up by name, e.g. "Audio271180_activity_title" for the first screen.
        int titleId = screen.getResources().getIdentifier(type.getSimpleName() + "_activity_title", "string", screen.getPackageName());
        assertEquals(screen.getString(titleId), title.getText().toString());
        // None of the screens has a parent screen in the app, so none offers Up.
        ActionBar actionBar = ((AppCompatActivity) screen).getSupportActionBar();
        // Masking with the HOME_AS_UP bit gives zero only when that display option is off.
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // The bar container's background is read from its `mBackground` field by reflection and
        // must be a ColorDrawable.
        Object barBackground = ReflectionHelpers.getField(screen.findViewById(R.id.action_bar_container), "mBackground");
        int barColor = ((ColorDrawable) barBackground).getColor();
        int textColor = title.getCurrentTextColor();
        assertEquals(barColor, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(textColor, filterColor(R.id.play));
        assertEquals(textColor, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat}) {
            int offColor = filterColor(id);
            assertNotEquals(textColor, offColor);
            // Shifts 0, 8 and 16 select the blue, green and red bytes of the ARGB colour. Alpha is
            // not compared.
            for (int shift = 0; shift < 24; shift += 8) {
                int channel = (offColor >> shift) & 0xff;
                int text = (textColor >> shift) & 0xff;
                int bar = (barColor >> shift) & 0xff;
                // The product is zero or negative only when the channel lies between the text and
                // bar values. For example, text 255, bar 0 and off 128 give (128-255)*(128-0) < 0.
                assertTrue("between text and bar", (channel - text) * (channel - bar) <= 0);
            }
        }
    }

    @Test
    public void timesShowAsMinutesAndSecondsAndTheElapsedTimeBlinksOnlyWhilePaused() {
        // Every data source reports a 75000 ms duration and a 100 ms preparation delay, so the
        // total time reads "1:15".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 100));
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();
        TextView elapsed = screen.findViewById(R.id.time_current);
        // Steps 61.5 s in 615 slices. While playing, the elapsed time must never be hidden.
        assertEquals(Collections.singleton(View.VISIBLE), visibilities(elapsed, 61500));
        // The elapsed time has only passed one minute by then, so minutes and zero-padded seconds
        // give "1:0" plus one digit.
        assertTrue(elapsed.getText().toString(), elapsed.getText().toString().matches("1:0[0-9]"));
        assertEquals("1:15", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());

        screen.findViewById(R.id.pause).performClick();
        host.settle();
        // Over 1.5 s paused, the elapsed time must be seen both shown and hidden, which is the
        // blink.
        assertEquals(new HashSet<Integer>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), visibilities(elapsed, 1500));

        screen.findViewById(R.id.play).performClick();
        host.settle();
        // After resuming, the blink must stop, leaving only VISIBLE over the same span.
        assertEquals(Collections.singleton(View.VISIBLE), visibilities(elapsed, 1500));
    }

    /** The visibilities a view takes while time passes, in steps of 100 ms. */
    private Set<Integer> visibilities(View view, int ms) {
        // A set keeps only which states occurred, not their order or how often each appeared.
        Set<Integer> seen = new HashSet<Integer>();
        for (int done = 0; done < ms; done += 100) {
            host.play(100);
            seen.add(view.getVisibility());
        }
        return seen;
    }

    private int filterColor(int id) {
        // Assumes the view is an ImageView whose colour filter is a PorterDuffColorFilter. Its
        // colour is the tint the tests compare.
        return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
    }
}
