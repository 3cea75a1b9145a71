// Stand-in for the TapTap SDK's init options; the TapTap service is not reached here, so the
// region, orientation and log settings have no effect.
package com.taptap.sdk.core;

public class TapTapSdkOptions {
  final String clientId;
  final String clientToken;

  public TapTapSdkOptions(String clientId, String clientToken, int region) {
    this.clientId = clientId;
    this.clientToken = clientToken;
  }

  public void setScreenOrientation(int screenOrientation) {
  }

  public void setEnableLog(boolean enableLog) {
  }
}
