/*
 * Combine site, data-saver, metered-network and block inputs into the image-loading and
 * gesture-required flags that applySettings sets.
 */
package com.privonex.ucturbo;

final class DataSaverPolicy {
    static boolean images(boolean site, boolean dataSaver, boolean metered,
            boolean siteBlocked) {
        return site && (!dataSaver || !metered) && !siteBlocked;
    }

    static boolean gesture(boolean siteBlocked, boolean dataSaver, boolean noAutoplay) {
        return siteBlocked || dataSaver || noAutoplay;
    }
}
