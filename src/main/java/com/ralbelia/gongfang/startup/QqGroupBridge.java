/*
 * Tries to open a QQ group join page for the given key through a VIEW intent whose url parameter
 * is the encoded web join link.
 */
package com.ralbelia.gongfang.startup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class QqGroupBridge {
    private QqGroupBridge() {
    }

    public static boolean join(Activity activity, String groupKey) {
        // Rejects a missing or finishing activity and any key that is not made only of letters,
        // digits, underscores and hyphens.
        if (activity == null || activity.isFinishing() || groupKey == null
                || !groupKey.matches("[A-Za-z0-9_-]+")) {
            return false;
        }

        String qqUrl = "http://qm.qq.com/cgi-bin/qm/qr?from=app&p=android"
                + "&jump_from=webapi&k=" + groupKey;
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=" + Uri.encode(qqUrl)));
        // startActivity throws when no app handles the scheme; that and any other exception become
        // false.
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }
}
