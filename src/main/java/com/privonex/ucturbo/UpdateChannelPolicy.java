/*
 * Public beta requires a non-experimental build and the session override; the no-argument form
 * passes false and true, so it returns true.
 */
package com.privonex.ucturbo;

final class UpdateChannelPolicy {
    static boolean publicBeta(boolean experimentalDebugBuild, boolean sessionOverride) {
        return !experimentalDebugBuild && sessionOverride;
    }

    static boolean publicBeta() {
        return publicBeta(false, true);
    }
}
