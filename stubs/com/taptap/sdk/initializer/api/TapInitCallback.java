// Stand-in for the TapTap SDK's init callback; the TapTap service is not reached here.
package com.taptap.sdk.initializer.api;

public interface TapInitCallback {
  void onInitSuccess();

  void onInitFail(int code, String message);
}
