/*
 * Reads the activity's display metrics once at construction, converts between dp and pixels using
 * the horizontal dpi, and reports screen size in pixels.
 */
package com.cocos.game.ui_controls;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class SystemMetrics {

    private Activity m_activity;
    private DisplayMetrics m_display_metrics;

    public SystemMetrics(Activity activity) {
        m_activity = activity;

        Resources resources = m_activity.getResources();
        m_display_metrics = resources.getDisplayMetrics();
    }

    public int dpToPx(int dp) {
        // Scales by xdpi/160 and rounds, e.g. 7 dp at xdpi 320 gives 14 px; pxToDp divides by the
        // same factor.
        return Math.round((float)dp * (m_display_metrics.xdpi / 160.f));
    }

    public int pxToDp(int px) {
        return Math.round((float)px / (m_display_metrics.xdpi / 160.f));
    }

    public int getScreenWidth() {
        return m_display_metrics.widthPixels;
    }

    public int getScreenHeight() {
        return m_display_metrics.heightPixels;
    }
}
