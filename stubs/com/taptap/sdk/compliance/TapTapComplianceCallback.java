// Stand-in for the TapTap compliance result callback; the TapTap service is not reached here.
package com.taptap.sdk.compliance;

public interface TapTapComplianceCallback {
  void onResult(int code, String description);
}
