package com.evlanex.suaraburungciblekpikat;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network's loader, which is not part of this project: it shows no ads. The
 * ad container is hidden, so the screens keep their room, and the other calls do nothing.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout adContainer) {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }

    public static void onShowFinished() {
    }
}
