// Stand-in for the ad network: it always has an ad to show, unless a test's own call to
// setAdAvailable(false) leaves it with none. Showing an ad shows nothing on screen.
package com.cocos.game.ads_analytics;

import android.app.Activity;

public class AdsController {

    public interface AdsProtocol {
        void onHidden();
        void onShownAd();
        void onFailed(String error);
        void onRewardedCompleted();
    }

    private static AdsController instance = null;
    private static boolean adAvailable = true;

    public static void setAdAvailable(boolean available) {
        adAvailable = available;
    }

    public static AdsController getInstanceForActivity(Activity activity) {
        if (instance == null) {
            instance = new AdsController();
        }
        return instance;
    }

    public void showInterstitial(AdsProtocol protocol) {
        if (!adAvailable) {
            protocol.onFailed("No fill");
            return;
        }
        protocol.onShownAd();
        protocol.onHidden();
    }

    // returns whether an ad was shown
    public boolean showRewarded(AdsProtocol protocol) {
        if (!adAvailable) {
            return false;
        }
        protocol.onShownAd();
        protocol.onRewardedCompleted();
        protocol.onHidden();
        return true;
    }
}
