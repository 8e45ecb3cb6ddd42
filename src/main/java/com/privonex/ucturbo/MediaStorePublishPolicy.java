/*
 * Deletes a row only when it was created and publishing did not complete.
 */
package com.privonex.ucturbo;

final class MediaStorePublishPolicy {
    static boolean deleteCreatedRow(boolean created,
                                     boolean complete) {
        return created && !complete;
    }
}
