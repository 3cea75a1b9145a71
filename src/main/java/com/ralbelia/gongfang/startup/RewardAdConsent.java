/*
 * Static helpers for reward ads: a consent check, a toast that callers on any thread can use, and
 * a setting that turns off personalised ads in the ad SDK.
 */
package com.ralbelia.gongfang.startup;

import android.app.Activity;
import android.widget.Toast;

import com.tapsdk.tapad.group.DirichletSdk;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public final class RewardAdConsent {
    private RewardAdConsent() {
    }

    /**
     * True only when Unity's current activity is live, settings.json has a non-empty
     * privacyVersion and NativeTapGate returns a verified account for that version. Any read or
     * parse error gives false.
     */
    public static boolean isAccepted() {
        try {
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null || activity.isFinishing()) {
                return false;
            }

            JSONObject settings = new JSONObject(NativeStartupView.readAsset(activity,
                    "gongfang-startup/settings.json"));
            String privacyVersion = settings.optString("privacyVersion");
            return !privacyVersion.isEmpty()
                    && !NativeTapGate.verifiedAccount(privacyVersion).isEmpty();
        } catch (Exception exception) {
            return false;
        }
    }

    public static void toast(Activity activity, String message) {
        // runOnUiThread lets callers that are not on the main thread show the toast.
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    public static void configureNonPersonalized() {
        DirichletSdk.putMediaGlobalSettings("personal_ads_type", "0");
    }
}
