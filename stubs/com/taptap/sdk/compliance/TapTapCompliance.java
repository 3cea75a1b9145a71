// Stand-in for the TapTap compliance check; there is no compliance server here. startup answers
// every registered callback with the code in the system property "taptap.compliance" (unset: 1200,
// the check failing).
package com.taptap.sdk.compliance;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TapTapCompliance {
  private static final List<TapTapComplianceCallback> callbacks = new CopyOnWriteArrayList<>();

  private TapTapCompliance() {
  }

  public static void registerComplianceCallback(TapTapComplianceCallback callback) {
    callbacks.add(callback);
  }

  public static void unregisterComplianceCallback(TapTapComplianceCallback callback) {
    callbacks.remove(callback);
  }

  public static void startup(Activity activity, String userId) {
    int code = Integer.parseInt(System.getProperty("taptap.compliance", "1200"));
    for (TapTapComplianceCallback callback : callbacks) {
      callback.onResult(code, "compliance " + code + " for " + userId);
    }
  }

  public static void exit() {
    Log.i("TapTapCompliance", "exit");
  }
}
