/*
 * Runs each test once per screen class, exercising one screen's controls against the shared
 * AudioService through the Host. Tests tap rows, press play, pause, next, previous, shuffle and
 * repeat, drag the seek bar and pick menu items. After each action they settle or play the Host
 * and then check the service's state and current item alongside the screen's views. Titles and
 * descriptions come from the screen's "_track_titles" and "_track_descriptions" arrays, so the
 * expected values follow whatever each screen bundles. One test opens the next screen in SCREENS
 * to check that playback started there leaves this screen's controls at rest.
 */
package com.evlanex.suaraburungciblekpikat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does with a screen's player controls, on each of the three screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest {
    /**
     * The order matters: the cross-screen test picks the entry after the current one, wrapping
     * round.
     */
    private static final Class<?>[] SCREENS = {Audio271180.class, Audio271188.class, Audio271192.class};

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{SCREENS[0]}, {SCREENS[1]}, {SCREENS[2]}});
    }

    private final Class<? extends Activity> type;
    private Host host;
    private Activity screen;
    private String[] titles;
    private String[] descriptions;

    public ScreenPlaybackTest(Class<? extends Activity> type) {
        this.type = type;
    }

    @Before
    public void start() {
        host = new Host();
        // Opening settles the Host, so the list rows exist before any test looks for them.
        screen = open(type);
        titles = array("_track_titles");
        descriptions = array("_track_descriptions");
    }

    @Test
    public void aTappedRowPlaysThatTrack() {
        tapRow(screen, 1);
        // Right after a tap the service is still Preparing. Only after time passes does it report
        // Playing.
        assertEquals(AudioService.State.Preparing, host.audio.getState());
        host.play(200);
        assertEquals(AudioService.State.Playing, host.audio.getState());
        assertEquals(titles[1], host.audio.getCurrentItem().title);
        assertEquals(titles[1], text(screen, R.id.track_title));
        // While playing, play is removed from the layout (GONE) and pause takes its place.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
        RecyclerView list = screen.findViewById(R.id.recycler);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(titles[1], text(row, R.id.row_title));
        assertEquals(descriptions[1], text(row, R.id.row_description));
        // Only the playing row shows its state marker. The others keep its space but hide it
        // (INVISIBLE).
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_state).getVisibility());

        // Any app may send the state broadcast; a state that is none of the service's is ignored.
        screen.sendBroadcast(new Intent("com.evlanex.suaraburungciblekpikat.broadcast.STATE_CHANGED")
                .putExtra("com.evlanex.suaraburungciblekpikat.extra.STATE", "Rewinding"));
        // Lets the broadcast be delivered. The pause button staying visible shows the unknown
        // state left the controls as they were.
        host.play(100);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aLongPressedRowsMenuIsForThatTrackAndItsChoiceReachesTheScreen() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A long press must be consumed, and it opens a dialog whose title is that row's track
        // title.
        assertTrue(list.findViewHolderForAdapterPosition(2).itemView.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(titles[2], shadowOf(menu).getTitle().toString());
        ListAdapter items = menu.getListView().getAdapter();
        int share = 0;
        // Scans the dialog's items for the one in group 4, the share choice. If none existed, the
        // loop would run past the end of the adapter.
        while (((MenuItem) items.getItem(share)).getGroupId() != 4) {
            share++;
        }
        shadowOf(menu).clickOnItem(share);
        // The share is read from the application's queue of started activities, not the screen's.
        Intent sent = host.shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(titles[2]));
    }

    @Test
    public void theButtonsTheSeekBarAndTheMenuStopActOnTheService() {
        // With nothing chosen, play starts the first track.
        click(R.id.play);
        host.play(1200);
        assertPlaying(0);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, host.audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The position must stay frozen while paused, even after 500 ms more.
        int pausedAt = host.audio.getCurrentPosition();
        host.play(500);
        assertEquals(pausedAt, host.audio.getCurrentPosition());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, host.audio.getState());
        assertEquals(titles[0], host.audio.getCurrentItem().title);
        // Resuming must continue from the paused position rather than restart the track.
        assertTrue(host.audio.getCurrentPosition() >= pausedAt);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.next);
        host.play(200);
        assertPlaying(1);
        click(R.id.prev);
        host.play(200);
        assertPlaying(0);

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Touches three quarters of the way along the bar's track.
        drag(bar, 0.75f);
        int position = host.audio.getCurrentPosition();
        // The seek must land inside this window, and the bar's progress must then equal the
        // service position in the same units.
        assertTrue("seeked to " + position, (position > 2000) && (position < 2700));
        assertEquals(position, bar.getProgress());

        // Stop from the options menu leaves the service Stopped and the play button showing.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertEquals(AudioService.State.Stopped, host.audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theEndOfATrackPlaysByTheRepeatMode() {
        tapRow(screen, 0);
        // Running 300 ms past a track's length lets track 0 end, and with the default repeat mode
        // playback moves on to track 1.
        host.play(Host.TRACK_MS + 300);
        assertPlaying(1);
        assertEquals(titles[1], text(screen, R.id.track_title));

        // Each press of the repeat indicator moves the mode on: OFF, ONE_TRACK, ALL_TRACKS, then
        // back to OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        // With ONE_TRACK set, a whole track's length later the same track is playing again.
        host.play(Host.TRACK_MS);
        assertPlaying(1);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        // Row 2 is treated as the last track: under ALL_TRACKS its end wraps back to track 0.
        tapRow(screen, 2);
        host.play(Host.TRACK_MS + 300);
        assertPlaying(0);
        assertEquals(titles[0], text(screen, R.id.track_title));

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
        // With repeat OFF, the end of the last track stops playback instead of wrapping.
        tapRow(screen, 2);
        host.play(Host.TRACK_MS + 300);
        assertEquals(AudioService.State.Stopped, host.audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theShuffleButtonTurnsShuffleOnAndOffAndATappedRowThenPlaysEveryTrackOnce() {
        tapRow(screen, 0);
        host.play(200);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        // When shuffle is on, its indicator takes the same tint as the play button. When off, the
        // tint differs.
        assertEquals(filterColor(R.id.play), filterColor(R.id.indicator_shuffle));
        tapRow(screen, 1);
        List<String> played = new ArrayList<String>();
        // Each pass waits 200 ms for the track to start, records it, then waits one track length
        // for the next. The loop ends only when the service stops, so it relies on shuffle
        // finishing after one round.
        do {
            host.play(200);
            played.add(host.audio.getCurrentItem().title);
            host.play(Host.TRACK_MS);
        } while (host.audio.getState() != AudioService.State.Stopped);
        // The tapped row must come first, every title must appear, and the count must match the
        // list, so no track repeats.
        assertEquals(titles[1], played.get(0));
        assertEquals(new HashSet<String>(Arrays.asList(titles)), new HashSet<String>(played));
        assertEquals(titles.length, played.size());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        assertNotEquals(filterColor(R.id.play), filterColor(R.id.indicator_shuffle));
    }

    @Test
    public void anotherScreensPlaybackLeavesThisScreensControlsAlone() {
        String title = text(screen, R.id.track_title);
        // Picks the next screen class, wrapping from the last back to the first (index 2 goes to
        // 0).
        Activity other = open(SCREENS[(Arrays.asList(SCREENS).indexOf(type) + 1) % SCREENS.length].asSubclass(Activity.class));
        tapRow(other, 1);
        host.play(1200);
        assertEquals(AudioService.State.Playing, host.audio.getState());
        click(other, R.id.pause);
        host.play(1200);
        // This screen must stay at its initial look: play shown, same title, disabled bar at 0 and
        // "0:00" steadily visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(title, text(screen, R.id.track_title));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertFalse(bar.isEnabled());
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    private String[] array(String suffix) {
        // `getIdentifier` returns 0 for a missing array, and `getStringArray` would then throw, so
        // every screen needs both arrays.
        return screen.getResources().getStringArray(screen.getResources().getIdentifier(
                type.getSimpleName() + suffix, "array", screen.getPackageName()));
    }

    private int filterColor(int id) {
        return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
    }

    private Activity open(Class<? extends Activity> screenType) {
        Activity activity = Robolectric.buildActivity(screenType).setup().get();
        host.settle();
        return activity;
    }

    private void tapRow(Activity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.settle();
    }

    private void click(int id) {
        click(screen, id);
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /** Touches the seek bar at the fraction of its track and lifts the finger there. */
    private void drag(SeekBar bar, float fraction) {
        // The x position lies inside the padded track. For example, width 200 with padding 10 on
        // each side at 0.75 gives 10 + 0.75 * 180 = 145.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap-like drag. Each event is recycled
        // once dispatched.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        host.settle();
    }

    private void assertPlaying(int track) {
        assertEquals(AudioService.State.Playing, host.audio.getState());
        assertEquals(titles[track], host.audio.getCurrentItem().title);
    }

    private static String text(Activity activity, int id) {
        // Searching from the decor view finds ids anywhere in the window, including the toolbar
        // and controls.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
