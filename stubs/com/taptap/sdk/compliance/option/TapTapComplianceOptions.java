// Stand-in for the TapTap compliance options; the TapTap service is not reached here.
package com.taptap.sdk.compliance.option;

public class TapTapComplianceOptions {
  public TapTapComplianceOptions(boolean first, boolean second) {
  }
}
