/*
 * Records which signed-in account accepted which consent version and hands the allow/deny state to
 * a shared NativeComplianceState. accept() needs an account with a non-empty open ID. Afterwards
 * verifiedAccount() returns that ID only while play is allowed, the asked version equals the
 * accepted one and the SDK's current account has the same ID; otherwise it returns an empty
 * string.
 */
package com.ralbelia.gongfang.startup;

import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

public final class NativeTapGate {
    private static final NativeComplianceState compliance = new NativeComplianceState();

    private static volatile String accountId;
    private static volatile String consentVersion;

    private NativeTapGate() {
    }

    static void accept(TapTapAccount account, String version) {
        if (account == null || account.getOpenId() == null || account.getOpenId().isEmpty()) {
            throw new IllegalStateException("Missing authenticated account");
        }

        accountId = account.getOpenId();
        consentVersion = version;
        compliance.begin(accountId);
    }

    static boolean result(int code, String openId) {
        return compliance.result(code, openId);
    }

    static void markUnityStarted() {
        compliance.started();
    }

    static void denyPlay() {
        compliance.deny();
    }

    public static boolean isPlayAllowed() {
        return compliance.isAllowed();
    }

    public static String verifiedAccount(String version) {
        if (!compliance.isAllowed() || accountId == null || !version.equals(consentVersion)) {
            return "";
        }

        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        return account != null && accountId.equals(account.getOpenId()) ? accountId : "";
    }
}
