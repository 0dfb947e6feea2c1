/*
 * Stand-in for Google Play licensing (a licence server, not rebuilt here). No licence server can
 * be reached, so every check is refused: checkAccess always answers dontAllow(NOT_LICENSED).
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public void onDestroy() {
    }
}
