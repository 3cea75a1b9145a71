// Stand-in for the TapTap SDK's init; the TapTap service is not reached here. Init succeeds when
// the options carry a non-empty client id and client token, and answers every added callback.
package com.taptap.sdk.core;

import android.content.Context;

import com.taptap.sdk.achievement.options.TapTapAchievementOptions;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TapTapSdk {
  private static final List<TapInitCallback> callbacks = new CopyOnWriteArrayList<>();

  private TapTapSdk() {
  }

  public static void addInitCallback(TapInitCallback callback) {
    callbacks.add(callback);
  }

  public static void removeInitCallback(TapInitCallback callback) {
    callbacks.remove(callback);
  }

  public static void init(Context context, TapTapSdkOptions options,
      TapTapComplianceOptions complianceOptions, TapTapAchievementOptions achievementOptions) {
    boolean valid = options.clientId != null && !options.clientId.isEmpty()
        && options.clientToken != null && !options.clientToken.isEmpty();
    for (TapInitCallback callback : callbacks) {
      if (valid) {
        callback.onInitSuccess();
      } else {
        callback.onInitFail(-1, "clientId or clientToken is empty");
      }
    }
  }
}
