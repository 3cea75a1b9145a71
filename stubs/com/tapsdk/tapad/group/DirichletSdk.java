// Stand-in for the TapAd SDK's global settings: it keeps each setting and logs it under the tag
// "DirichletSdk". No ad service is reached.
package com.tapsdk.tapad.group;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DirichletSdk {
  private static final Map<String, String> settings = new ConcurrentHashMap<>();

  private DirichletSdk() {
  }

  public static void putMediaGlobalSettings(String key, String value) {
    settings.put(key, value);
    Log.i("DirichletSdk", key + "=" + value);
  }
}
