package com.evlanex.suaraburungciblekpikat;

import android.content.Context;
import android.widget.Toast;

public class Market231270 {

    public void runIntent(Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Market231270_sublink);
        if (MarketUtils.isAmazonStore()) {
            String amazonAppId = MarketUtils.toAmazonAppId(link);
            // An empty Amazon id means the link could not be converted, so a toast is shown
            // instead.
            if (amazonAppId.length() > 0) {
                MarketUtils.openLink(context, "amzn://apps/" + amazonAppId,"http://www.amazon.com/gp/mas/dl/" + amazonAppId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isCustomStore()) {
            String customStoreLink = MarketUtils.resolveCustomStoreLink(context, link);
            if (customStoreLink != null && !customStoreLink.equals("")) {
                MarketUtils.openLink(context, customStoreLink, customStoreLink);
            }
        } else {
            MarketUtils.openLink(context, "market://" + link, (link.startsWith("details?") || link.startsWith("developer?")) ? "http://play.google.com/store/apps/" + link : (link.startsWith("dev?")) ? "https://play.google.com/store/apps/" + link : "http://play.google.com/store/" + link);
        }
    }

}
