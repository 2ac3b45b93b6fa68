package com.evlanex.suaraburungciblekpikat;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    private static final String PLAY_WEB = "http://play.google.com/store/apps/details?id=com.evlanex.suaraburungciblekpikat";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    @After
    public void googleBuild() {
        // Tests change this static field, so it is restored here; otherwise the next test would
        // build a different link.
        MarketUtils.store = "google";
    }

    @Test
    public void runIntentOpensTheStorePage() {
        new Market231270().runIntent(app);
        Intent intent = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.evlanex.suaraburungciblekpikat", intent.getDataString());
        // NEW_TASK is needed because runIntent is given the Application, not an Activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void runIntentFallsBackToTheWebPageWhenNoAppTakesTheLink() {
        // With checkActivities on, starting an activity that nothing resolves fails; here neither
        // the market link nor the web link has an activity, so nothing starts and the toast
        // appears.
        shadowApp.checkActivities(true);
        new Market231270().runIntent(app);
        assertNull(shadowApp.getNextStartedActivity());
        assertEquals("Unable to open the store page.", ShadowToast.getTextOfLatestToast());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Only the web link resolves now, so the market link still fails and the fallback opens
        // PLAY_WEB.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_WEB)), browser);
        new Market231270().runIntent(app);
        assertEquals(PLAY_WEB, shadowApp.getNextStartedActivity().getDataString());
    }

    @Test
    public void theBuildsStoreSettingPicksTheStoresLink() {
        MarketUtils.store = "amazon";
        new Market231270().runIntent(app);
        assertEquals("amzn://apps/android?p=com.evlanex.suaraburungciblekpikat", shadowApp.getNextStartedActivity().getDataString());

        // A store value that is a URL is used as the prefix, with details?id= and the package name
        // added.
        MarketUtils.store = "https://store.example/";
        new Market231270().runIntent(app);
        assertEquals("https://store.example/details?id=com.evlanex.suaraburungciblekpikat", shadowApp.getNextStartedActivity().getDataString());
    }
}
