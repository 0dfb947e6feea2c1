/*
 * Stand-in for Google Play licensing (a licence server, not rebuilt here): the Policy constants
 * that the plugin reads.
 */
package com.google.android.vending.licensing;

public interface Policy {

    int LICENSED = 0x0100;

    int NOT_LICENSED = 0x0231;
}
