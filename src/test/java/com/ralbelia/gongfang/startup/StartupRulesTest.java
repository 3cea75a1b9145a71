/*
 * Plain JUnit tests with no Robolectric runner, since fit, shade and the compliance state use no
 * Android classes.
 */
package com.ralbelia.gongfang.startup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules under the startup page and the gate: fit, lamp shade and compliance state. */
public class StartupRulesTest {
  @Test public void fitTakesTheLargestScaleInsideTheInsetsAndCentresIt() {
    // Height-bound: a 100 px top inset leaves 1080x2300 for a 1000x2000 canvas.
    assertArrayEquals(new float[] {1.08f, 0f, 170f},
        NativeContentSafeArea.fit(1080, 2400, 1000, 2000, 0, 100, 0, 0), 0.001f);
    // Width-bound: side insets of 100 and 60 leave 2240x1080 for a 1000x400 canvas.
    assertArrayEquals(new float[] {2.24f, 100f, 92f},
        NativeContentSafeArea.fit(2400, 1080, 1000, 400, 100, 0, 60, 0), 0.001f);
  }

  @Test public void shadeHoldsFadesAndRepeats() {
    // Lit 2 s, fade 0.5 s, dark 1 s, fade back 0.5 s: a 4 s period.
    float[] seconds = {1f, 2.25f, 2.75f, 3.75f, 5f, 6.25f};
    // At 3.75 s, taking off lit 2, fade 0.5 and dark 1 leaves 0.25 of the 0.5 fade back, so 0.5; 5
    // and 6.25 repeat 1 and 2.25 one period later.
    float[] alphas = {1f, 0.5f, 0f, 0.5f, 1f, 0.5f};
    for (int i = 0; i < seconds.length; i++) {
      assertEquals("at " + seconds[i], alphas[i], NativeLampCycle.shade(seconds[i], 2f, 1f, 0.5f),
          0.001f);
    }
  }

  @Test public void complianceAllowsOnly500ForTheBegunAccount() {
    NativeComplianceState state = new NativeComplianceState();
    state.begin("a");
    assertFalse(state.result(500, "b"));
    // The wrong account and a non-500 code both fail before the matching pair allows play.
    assertFalse(state.result(1050, "a"));
    assertTrue(state.result(500, "a"));
    assertTrue(state.isAllowed());
    assertFalse(state.result(1030, "a"));
    assertFalse(state.isAllowed());
    // Before Unity starts a denial can be answered by a later 500.
    state.deny();
    assertTrue(state.result(500, "a"));
    // Once Unity runs a denial is final until the next begin.
    state.started();
    state.deny();
    assertFalse(state.isAllowed());
    assertFalse(state.result(500, "a"));
    state.begin("a");
    assertTrue(state.result(500, "a"));
    // Beginning another account clears permission even though the last result allowed play.
    state.begin("c");
    assertFalse(state.isAllowed());
  }
}
