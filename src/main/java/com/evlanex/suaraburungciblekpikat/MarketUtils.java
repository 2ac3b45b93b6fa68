package com.evlanex.suaraburungciblekpikat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens app-store pages for the store this build is for.
 */
public final class MarketUtils {
    /**
     * The store this build is for, a setting of the build: "google" for Google Play, "amazon" for
     * the Amazon Appstore, or the web address that another store's app links start with.
     */
    static String store = "google";

    private MarketUtils() {
    }

    public static boolean isAmazonStore() {
        return "amazon".equals(store);
    }

    public static boolean isCustomStore() {
        return !"google".equals(store) && !isAmazonStore();
    }

    /**
     * Turns a Google Play link into the part of an Amazon link that follows "amzn://apps/":
     * "details?id=P" gives "android?p=P"; a link that cannot be turned gives "".
     */
    public static String toAmazonAppId(String link) {
        return link.startsWith("details?id=") ? "android?p=" + link.substring("details?id=".length()) : "";
    }

    /**
     * The custom store's page for a Google Play link, such as "details?id=P".
     */
    public static String resolveCustomStoreLink(Context context, String link) {
        return store + link;
    }

    /**
     * Opens the primary link, or the fallback when no app takes the primary one; shows a toast
     * when neither can be opened.
     */
    public static boolean openLink(Context context, String primaryUri, String fallbackUri) {
        for (String uri : new String[]{primaryUri, fallbackUri}) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
                return true;
            }
            catch (ActivityNotFoundException e) {
                // The next link is tried.
            }
        }
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        return false;
    }
}
