// Stand-in for TapTap sign-in; the TapTap service is not reached here. The signed-in account is
// the system property "taptap.account"; a login answers from the property "taptap.login": an
// openId signs that account in, "cancel" cancels, and unset or empty fails.
package com.taptap.sdk.login;

import android.app.Activity;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

public final class TapTapLogin {
  private TapTapLogin() {
  }

  public static TapTapAccount getCurrentTapAccount() {
    String openId = System.getProperty("taptap.account", "");
    return openId.isEmpty() ? null : new TapTapAccount(openId);
  }

  /**
   * The activity and scopes are ignored here; the real SDK uses them to open TapTap's
   * authorization with those permissions.
   */
  public static void loginWithScopes(Activity activity, String[] scopes,
      TapTapCallback<TapTapAccount> callback) {
    String answer = System.getProperty("taptap.login", "");
    if (answer.isEmpty()) {
      callback.onFail(new TapTapException("TapTap login failed"));
    } else if (answer.equals("cancel")) {
      callback.onCancel();
    } else {
      System.setProperty("taptap.account", answer);
      callback.onSuccess(getCurrentTapAccount());
    }
  }
}
