/*
 * Stand-in for Google Play licensing (a licence server, not rebuilt here): the policy that the
 * licence checker is built with.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
