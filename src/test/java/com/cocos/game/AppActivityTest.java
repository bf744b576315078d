/*
 * Checks AppActivity together with the NativeControllerWrapper calls that the game script makes:
 * the splash view and store data after start, what appLoaded sends to the script, game progress
 * kept across a restart, crash logs written from script errors, and the support email. Every test
 * begins from GameTest's startApp, so the activity is already running and three products are
 * already listed.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.view.ViewGroup;

import com.cocos.game.controllers.NativeControllerWrapper;
import com.cocos.game.controllers.StaticData;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AppActivityTest extends GameTest {

    @Test
    public void startShowsTheSplashAndLoadsTheStore() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The single child of the content frame is the splash view.
        assertEquals(1, content.getChildCount());
        assertTrue(StaticData.getInstance().getPurchaseJsonStr().startsWith("{\"purchases_list\":[{"));
    }

    @Test
    public void appLoadedHidesTheSplashAndSendsStoreAndSignature() throws Exception {
        NativeControllerWrapper.appLoaded();
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        // The store JSON is the same string StaticData holds, wrapped in the script call.
        assertTrue(scriptCalls().contains("storeInitialized('" + StaticData.getInstance().getPurchaseJsonStr() + "');"));
        // The default package has no signature data, so nothing is sent for it.
        assertFalse(scriptCalls().toString().contains("sendParameteresForMap"));

        Signature signature = new Signature(new byte[] {1, 2, 3});
        // Gives the package one certificate, so appLoaded has a fingerprint to send.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {signature};
        NativeControllerWrapper.appLoaded();
        StringBuilder hex = new StringBuilder();
        // Built the same way as in SignatureController, so the sent string must match exactly.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(signature.toByteArray())) {
            hex.append(String.format("%02X", b));
        }
        assertTrue(scriptCalls().contains("sendParameteresForMap('" + hex + "');"));
    }

    @Test
    public void gameProgressOutlivesARestart() {
        // Nothing has been saved yet in this test.
        assertEquals("", NativeControllerWrapper.readGameProgress());
        NativeControllerWrapper.writeGameProgressWithJsonDataString("{\"level\":4}");
        assertEquals("{\"level\":4}", NativeControllerWrapper.readGameProgress());

        activity.finish();
        // A new activity reads the file again, so the progress must come from disk.
        startActivity();
        assertEquals("{\"level\":4}", NativeControllerWrapper.readGameProgress());
    }

    @Test
    public void errorMessagesAreSavedAsNumberedCrashLogs() throws Exception {
        NativeControllerWrapper.handleErrorMessage("TypeError: x is undefined\n at foo");
        // The same message twice still gives two logs, numbered 0 and 1.
        NativeControllerWrapper.handleErrorMessage("TypeError: x is undefined\n at foo");

        File logs = new File(activity.getFilesDir(), "logs");
        String log = new String(Files.readAllBytes(new File(logs, "build_15_crash_0").toPath()));
        assertTrue(log.contains("/35(VANILLA_ICE_CREAM)\n"));
        // The message is the text after the first colon, with its leading space kept.
        assertTrue(log.contains("\nMessage:  x is undefined\n"));
        assertTrue(log.endsWith("\nStack: at foo"));
        assertTrue(new File(logs, "build_15_crash_1").isFile());
    }

    @Test
    public void supportOpensAnEmailChooserOrToastsWhenNoClientIsInstalled() {
        NativeControllerWrapper.openSupportUrl("");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains("version 1.1.3 (15)"));
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("/35(VANILLA_ICE_CREAM)"));
        assertFalse(activity.isFinishing());

        // From here on, startActivity fails when nothing handles the intent, as on a device with
        // no email client.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AppActivity second = startActivity();
        NativeControllerWrapper.openSupportUrl("");
        assertEquals("There is no email client installed.", ShadowToast.getTextOfLatestToast());
        assertFalse(second.isFinishing());
    }
}
