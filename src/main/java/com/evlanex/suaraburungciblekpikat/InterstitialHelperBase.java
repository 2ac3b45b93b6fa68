/*
 * Shows an interstitial ad around a caller's action. Subclasses supply the ad calls and a timing
 * value. show stores the action and runs it at one of three points: before the ad, right after the
 * show call, or when the subclass later reports the end through finishShow or onShowFailed. Each
 * of those paths tells AdLoader that the show ended. Separately, static members follow audio
 * service broadcasts to capture the current item when playback pauses.
 */
package com.evlanex.suaraburungciblekpikat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    // Returns one of the ActionTiming constants: when the pending action runs relative to the ad
    protected abstract int getAdState();

    protected abstract boolean canShowAd(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract boolean showAd(Activity activity);

    protected abstract void load();

    boolean adsEnabled = true;
    private Runnable pendingAction;

    protected void onAdClosed() {
    }

    /**
     * A subclass calls this when the ad ends. The action runs here only for the two finish
     * timings, and AdLoader is told in every case.
     */
    protected final void finishShow() {
        if (getAdState() == ActionTiming.ON_FINISH || getAdState() == ActionTiming.ON_FINISH_OR_FAIL) {
            runPendingAction();
        }

        AdLoader.onShowFinished();
    }

    /**
     * Only ON_FINISH_OR_FAIL runs the action when display fails. Under ON_FINISH the action stays
     * stored until the next show replaces it.
     */
    protected final void onShowFailed() {
        if (getAdState() == ActionTiming.ON_FINISH_OR_FAIL) {
            runPendingAction();
        }

        AdLoader.onShowFinished();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();

            // Cleared after running, so a later trigger in the same show does nothing. If the
            // action throws, this line is skipped and the action stays stored.
            pendingAction = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.evlanex.suaraburungciblekpikat.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("com.evlanex.suaraburungciblekpikat.extra.STATE");
                AudioService.State audioState;
                try {
                    audioState = AudioService.State.valueOf(state);
                } catch (IllegalArgumentException | NullPointerException e) {
                    // The broadcast is not protected: a missing or unknown state is ignored.
                    return;
                }

                switch (audioState) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingCurrentItem is set records
                        // the item; clearing the flag keeps later pauses from overwriting it.
                        if (awaitingCurrentItem) {
                            currentItem = intent.getParcelableExtra("com.evlanex.suaraburungciblekpikat.extra.CURRENT_ITEM");
                            awaitingCurrentItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static AudioServiceReceiver audioReceiver;

    static void registerReceiver(Context context) {
        // At most one receiver is held; repeat calls do nothing until unregisterReceiver clears
        // it.
        if (audioReceiver == null) {
            IntentFilter audioStateChangedFilter = new IntentFilter("com.evlanex.suaraburungciblekpikat.broadcast.STATE_CHANGED");
            audioStateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            context.registerReceiver(audioReceiver, audioStateChangedFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            audioReceiver = null;
        }
    }

    static Context appContext;
    static AudioItem currentItem;
    static boolean audioPaused;
    static boolean awaitingCurrentItem;

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;

        if (getAdState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
        }

        boolean shown = showAd(activity);
        // A failed show runs the action right away whatever the timing, so the caller's action is
        // never left waiting. A show that started ends through finishShow or onShowFailed, which
        // tell AdLoader.
        if (!shown || getAdState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
        }
        if (!shown) {
            AdLoader.onShowFinished();
        }

        return shown;
    }
}
