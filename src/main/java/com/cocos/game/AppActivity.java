/*
 * Starts the game screen: it points DiskOperator at the app's files folder, lays a plain coloured
 * view over the content, and creates the NativeControllerWrapper with this activity. The coloured
 * view stays until hideCustomSplashScreen is called, which may happen from any thread, and it is
 * always removed on the UI thread. Every resume connects the SdkClient. Activity results go on to
 * a CallbackManager once one has been set.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.cocos.game.controllers.NativeControllerWrapper;
import com.cocos.game.tools.DiskOperator;
import com.facebook.CallbackManager;

import tracking.SdkClient;

/**
 * The app's start: shows the custom splash until the game script is loaded and creates the native
 * controller that the script calls.
 */
public class AppActivity extends Activity {

    // the tracking account's API key
    static final String TRACKING_API_KEY = "GAME_TRACKING_API_KEY";

    // plain placeholder colour for the missing splash art
    private static final int SPLASH_COLOR = Color.rgb(232, 93, 4);

    private NativeControllerWrapper m_native_controller = null;
    private View m_splash_screen = null;
    private CallbackManager m_callback_manager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first, so every later DiskOperator call resolves its paths under the files folder.
        DiskOperator.setRootDirectory(getFilesDir().getAbsolutePath());
        showCustomSplashScreen();
        m_native_controller = new NativeControllerWrapper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only the first, with the same key each time.
        SdkClient.getInstance(this, TRACKING_API_KEY).connect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that arrive before setCallbackManager is called, or after it is given null, go
        // only to super.
        if (m_callback_manager != null) {
            m_callback_manager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showCustomSplashScreen() {
        m_splash_screen = new View(this);
        m_splash_screen.setBackgroundColor(SPLASH_COLOR);
        // MATCH_PARENT in both directions makes the view cover the whole content area, above what
        // is already there.
        addContentView(m_splash_screen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void hideCustomSplashScreen() {
        runOnUiThread(() -> {
            // The field is null after the first removal, so a second call does nothing.
            if (m_splash_screen != null) {
                ((ViewGroup) m_splash_screen.getParent()).removeView(m_splash_screen);
                m_splash_screen = null;
            }
        });
    }

    public void setCallbackManager(CallbackManager callback_manager) {
        m_callback_manager = callback_manager;
    }
}
