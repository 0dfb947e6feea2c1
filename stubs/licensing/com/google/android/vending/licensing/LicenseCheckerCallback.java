/*
 * Stand-in for Google Play licensing (a licence server, not rebuilt here): the callback that
 * receives the outcome of a licence check.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
