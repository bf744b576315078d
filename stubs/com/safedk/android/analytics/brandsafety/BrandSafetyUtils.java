// Stand-in for the ad-safety SDK's click detection: there is no ad-safety service here, so it does nothing.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;

public class BrandSafetyUtils {
    public static void detectAdClick(Intent intent, String packageName) {
    }
}
