/*
 * Tests InterstitialHelperBase through a Helper subclass whose ad is always loaded and showable.
 * Helper reports a chosen ActionTiming as its ad state and records "ad" when asked to show. show()
 * runs one show with an action that records "action", then sends the finish or fail callback
 * twice. Comparing the joined event string shows when the action ran, and that it ran no more than
 * once. The last test drives the base class's static broadcast receiver with STATE_CHANGED
 * intents.
 */
package com.evlanex.suaraburungciblekpikat;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    /**
     * setup() takes the activity through create, start and resume, so it can register receivers
     * and show ads.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<String>();

    /** An ad network's helper whose ad shows, or fails to, as the test says. */
    private final class Helper extends InterstitialHelperBase {
        final int timing;
        final boolean shows;

        Helper(int timing, boolean shows) {
            this.timing = timing;
            this.shows = shows;
        }

        @Override
        protected int getAdState() {
            // The base class reads its action timing from the ad state, so returning an
            // ActionTiming constant picks the timing under test.
            return timing;
        }

        @Override
        protected boolean canShowAd(Activity activity) {
            // Ready and loaded are both forced to true, so show always reaches showAd.
            return true;
        }

        @Override
        protected boolean isLoaded() {
            return true;
        }

        @Override
        protected boolean showAd(Activity activity) {
            // The position of "ad" relative to "action" in the events list shows whether the
            // action ran before or after showAd.
            events.add("ad");
            return shows;
        }

        @Override
        protected void load() {
        }
    }

    @Test
    public void showRunsTheActionAtItsTiming() {
        assertEquals("action ad", show(ActionTiming.BEFORE_SHOW, true, ""));
        assertEquals("ad action", show(ActionTiming.AFTER_SHOW, true, ""));
        // Under ON_FINISH, a fail after a successful show never runs the action, so only "ad" is
        // left; ON_FINISH_OR_FAIL runs it on either callback.
        assertEquals("ad", show(ActionTiming.ON_FINISH, true, "fail"));
        assertEquals("ad action", show(ActionTiming.ON_FINISH, true, "finish"));
        assertEquals("ad action", show(ActionTiming.ON_FINISH_OR_FAIL, true, "fail"));
        assertEquals("ad action", show(ActionTiming.ON_FINISH_OR_FAIL, true, "finish"));
    }

    @Test
    public void aFailedShowRunsTheActionAtOnce() {
        // When showAd returns false, the action runs at once after the attempt under every timing
        // except BEFORE_SHOW, which had already run it. A later finish or fail then adds nothing.
        assertEquals("action ad", show(ActionTiming.BEFORE_SHOW, false, "finish"));
        assertEquals("ad action", show(ActionTiming.AFTER_SHOW, false, "finish"));
        assertEquals("ad action", show(ActionTiming.ON_FINISH, false, "finish"));
        assertEquals("ad action", show(ActionTiming.ON_FINISH_OR_FAIL, false, "fail"));
    }

    @Test
    public void theAudioReceiverIgnoresABroadcastWithNoStateAndKeepsThePausedItem() {
        // The receiver and its fields are static, so state set here persists outside the activity
        // until it is unregistered.
        InterstitialHelperBase.registerReceiver(activity);
        InterstitialHelperBase.awaitingCurrentItem = true;
        AudioItem item = new AudioItem("track_1.wav", "Rising chirp", null, AudioItem.Type.ASSET);
        Intent broadcast = new Intent("com.evlanex.suaraburungciblekpikat.broadcast.STATE_CHANGED")
                .putExtra("com.evlanex.suaraburungciblekpikat.extra.CURRENT_ITEM", item);
        activity.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        // A broadcast without the STATE extra leaves awaitingCurrentItem set, so the next
        // broadcast is still awaited.
        assertTrue(InterstitialHelperBase.awaitingCurrentItem);
        // The same intent is sent again, now with a "Paused" state, and this time the receiver
        // takes its CURRENT_ITEM.
        activity.sendBroadcast(broadcast.putExtra("com.evlanex.suaraburungciblekpikat.extra.STATE", "Paused"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(item.uri, InterstitialHelperBase.currentItem.uri);
        InterstitialHelperBase.unregisterReceiver(activity);
    }

    /**
     * Shows an ad with an action, then ends the show as the ad network would ("finish", "fail" or
     * ""), twice; gives what happened, in order.
     */
    private String show(int timing, boolean shows, String end) {
        events.clear();
        Helper helper = new Helper(timing, shows);
        assertEquals(shows, helper.show(activity, () -> events.add("action")));
        // Each end callback is sent twice, to show that a repeated callback does not run the
        // action a second time.
        for (int i = 0; i < 2; i++) {
            if (end.equals("finish")) {
                helper.finishShow();
            }
            else if (end.equals("fail")) {
                helper.onShowFailed();
            }
        }
        return String.join(" ", events);
    }
}
