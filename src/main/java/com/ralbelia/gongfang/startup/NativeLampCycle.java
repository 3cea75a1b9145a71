/*
 * Stateless timing function: the caller supplies elapsed seconds and the three durations, and the
 * alpha follows from where that time falls within one period.
 */
package com.ralbelia.gongfang.startup;

/**
 * Alpha of a lamp that repeats lit, fading out, dark and fading in.
 */
final class NativeLampCycle {
    private NativeLampCycle() {
    }

    /**
     * Returns an alpha in [0, 1]: 1 for litHold seconds, down to 0 over fade, 0 for darkHold,
     * then back up over fade, repeating. With litHold 2, darkHold 1 and fade 0.5, the period is
     * 4 and second 2.25 gives 0.5.
     */
    static float shade(float seconds, float litHold, float darkHold, float fade) {
        float period = litHold + fade + darkHold + fade;
        // The second modulo folds negative times into [0, period): with period 4, -1 % 4 is -1,
        // plus 4 is 3, so -1 s shades like 3 s.
        float time = ((seconds % period) + period) % period;
        if (time < litHold) {
            return 1f;
        }

        time -= litHold;
        if (time < fade) {
            return 1f - time / fade;
        }

        time -= fade;
        if (time < darkHold) {
            return 0f;
        }

        return Math.min(1f, (time - darkHold) / fade);
    }
}
