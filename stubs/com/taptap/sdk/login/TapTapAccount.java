// Stand-in for a signed-in TapTap account; the TapTap service is not reached here.
package com.taptap.sdk.login;

public class TapTapAccount {
  private final String openId;

  public TapTapAccount(String openId) {
    this.openId = openId;
  }

  public String getOpenId() {
    return openId;
  }
}
