/*
 * Tracks one account's play permission as a small state machine: begin resets everything, result
 * sets permission from a compliance code, started marks the point after which denials stick, and
 * deny withdraws permission; isAllowed reads the outcome from any thread.
 */
package com.ralbelia.gongfang.startup;

/**
 * Whether compliance allows play, for the account whose check was begun. The game reads it from
 * its own thread, so every member is synchronized.
 */
final class NativeComplianceState {
    private String account;
    private boolean allowed;
    private boolean started;
    private boolean denied;

    /**
     * Starts a check for the account. Any earlier permission, and a denial after Unity started,
     * are cleared.
     */
    synchronized void begin(String account) {
        this.account = account;
        allowed = false;
        started = false;
        denied = false;
    }

    /**
     * Allows play only for 500 and the account begun, and never once play was denied while Unity
     * runs. Any other result withdraws permission.
     */
    synchronized boolean result(int code, String openId) {
        allowed = code == 500 && account != null && account.equals(openId) && !denied;
        return allowed;
    }

    /**
     * Marks that Unity runs. From now on a deny is final until the next begin.
     */
    synchronized void started() {
        started = true;
    }

    /**
     * Always clears permission, but sets denied only once started has run, so a deny before Unity
     * starts can still be answered by a later 500 for the same account.
     */
    synchronized void deny() {
        allowed = false;
        denied |= started;
    }

    synchronized boolean isAllowed() {
        return allowed;
    }
}
