/*
 * Checks that the game's ad, analytics and Facebook entry points in NativeControllerWrapper report
 * back to the game script, to the log or to the system. AdsController.setAdAvailable is static
 * state shared by all tests. Each no-ad case therefore turns it off for one call and turns it back
 * on in a finally block, so later tests still see ads.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.cocos.game.ads_analytics.AdsController;
import com.cocos.game.controllers.NativeControllerWrapper;
import com.cocos.game.fb.FBLogin;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class ServicesTest extends GameTest {

    @Test
    public void interstitialIsShownThenClosedOrFails() {
        NativeControllerWrapper.showInterstitialAd("");
        // With an ad available, both callbacks arrive in this order before showInterstitialAd
        // returns.
        assertEquals(Arrays.asList("interstitialAdHasBeenShown();", "didCloseAd();"), scriptCalls());

        AdsController.setAdAvailable(false);
        try {
            NativeControllerWrapper.showInterstitialAd("");
        } finally {
            AdsController.setAdAvailable(true);
        }
        assertEquals("failedToDisplayAdwithError('No fill');", lastScriptCall());
    }

    @Test
    public void rewardedAdRewardsTheUserOrAlertsWhenThereIsNone() {
        NativeControllerWrapper.showRewardedAd("");
        assertEquals(Arrays.asList("didRewardUser();", "rewardedAdHasBeenFinished();", "didCloseAd();"), scriptCalls());

        AdsController.setAdAvailable(false);
        try {
            NativeControllerWrapper.showRewardedAd("");
        } finally {
            AdsController.setAdAvailable(true);
        }
        // The no-ad alert is shown through the main looper, so it exists only after idle.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No ads available.", shadowOf(dialog).getTitle());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The no-ad case adds no script call; the three calls are still those from the first part.
        assertEquals(3, scriptCalls().size());
    }

    @Test
    public void analyticsEventsAndUserPropertiesAreSent() {
        NativeControllerWrapper.analyticsSendEvent("level_end", "level: 3| mode: hard");
        NativeControllerWrapper.analyticsSendUserPropertiesKey("tier", "gold");
        String log = ShadowLog.getLogsForTag("Analytics").toString();
        // "level: 3| mode: hard" arrives as {"level":"3","mode":"hard"}: pairs are split at '|'
        // and ':' with the spaces trimmed, and values are kept as strings.
        assertTrue(log, log.contains("event level_end {\"level\":\"3\",\"mode\":\"hard\"}"));
        assertTrue(log.contains("user property tier=gold"));
    }

    @Test
    public void facebookSignInAndInvite() {
        NativeControllerWrapper.loginFacebook();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FBLogin.LOGIN_ACTION, login.getAction());
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals("setIsUserLoginFB('false');", lastScriptCall());

        // The same login intent is answered again, this time with a profile, so a true login call
        // and the profile JSON follow the earlier false.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("id", "42").putExtra("name", "Ann"));
        String me = "parseGraphApiResponse('{\"id\":\"42\",\"name\":\"Ann\"}');";
        assertEquals(Arrays.asList("setIsUserLoginFB('false');", "setIsUserLoginFB('true');", me), scriptCalls());
        NativeControllerWrapper.appLoaded();
        // appLoaded sends the profile from the last login again as its final script call.
        assertEquals(me, lastScriptCall());

        NativeControllerWrapper.inviteFriendsByFacebook();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The invite goes out as a share intent bound to one fixed package, with text ending in
        // the app's package name as the id query parameter.
        assertEquals("com.facebook.orca", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + activity.getPackageName()));
    }
}
