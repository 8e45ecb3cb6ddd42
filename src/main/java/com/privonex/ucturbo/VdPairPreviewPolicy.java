/*
 * An option needs merging only when it carries a non-empty pair plan; null gives false.
 */
package com.privonex.ucturbo;

final class VdPairPreviewPolicy {
    static boolean needsMerge(DetectedMedia.Option option) {
        return option != null && !option.pairPlan.isEmpty();
    }
}
