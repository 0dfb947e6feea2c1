/*
 * Stand-in for Google Play licensing (a licence server, not rebuilt here): the obfuscator that a
 * policy is built with. It only keeps what it is given.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
