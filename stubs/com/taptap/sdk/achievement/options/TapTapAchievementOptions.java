// Stand-in for the TapTap achievement options; the TapTap service is not reached here.
package com.taptap.sdk.achievement.options;

public class TapTapAchievementOptions {
  public TapTapAchievementOptions(boolean enabled) {
  }
}
