/*
 * Reports the fingerprints of the app's signing certificates. getSignatures asks the
 * PackageManager for the app's own package with signature data, hashes each certificate's bytes
 * and formats the hash as hex, giving one string per certificate in the order the platform lists
 * them.
 */
package com.cocos.game.controllers;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the app's signing certificates, each as its SHA-1 fingerprint in upper-case hex.
 */
public class SignatureController {

    private Activity m_activity;

    public SignatureController(Activity activity) {
        m_activity = activity;
    }

    public List<String> getSignatures() {
        List<String> result = new ArrayList<>();
        try {
            PackageInfo info = m_activity.getPackageManager().getPackageInfo(m_activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // No signature data gives an empty list.
            if (info.signatures == null)
                return result;
            for (Signature signature : info.signatures) {
                StringBuilder hex = new StringBuilder();
                // A new SHA-1 digest is made per certificate; its 20 bytes give a 40-character
                // string.
                for (byte b : MessageDigest.getInstance("SHA-1").digest(signature.toByteArray())) {
                    // Always two digits per byte, even for negative bytes: -1 becomes FF and 10
                    // becomes 0A.
                    hex.append(String.format("%02X", b));
                }
                result.add(hex.toString());
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            // On failure the method returns whatever was collected so far; an unknown algorithm
            // fails on the first certificate, so the list is then empty.
            e.printStackTrace();
        }
        return result;
    }
}
