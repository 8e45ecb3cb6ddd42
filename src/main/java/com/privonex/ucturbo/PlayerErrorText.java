/*
 * Maps a Media3 PlaybackException error code to one user-facing sentence. Groups are checked in
 * order: missing file, permission, network, malformed data, unsupported format, decoder failure
 * and DRM. Any other code gets a generic retry message.
 */
package com.privonex.ucturbo;

import androidx.media3.common.PlaybackException;

/** User-facing playback failure messages. */
final class PlayerErrorText {

    static String message(int code) {
        if (code == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND) {
            return "Media file was not found. Check its location.";
        }
        if (code == PlaybackException.ERROR_CODE_IO_NO_PERMISSION) {
            return "Media access is unavailable. Choose the file again.";
        }
        // A bad HTTP status shares the network message, so a server error reads as a connection
        // problem.
        if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                || code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            return "Network playback is unavailable. Check the connection or retry.";
        }
        if (code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                || code == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED) {
            return "Media may be damaged or its stream data is invalid.";
        }
        if (code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                || code == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED
                || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES) {
            return "This video or audio format is not supported on this device.";
        }
        if (code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || code == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED
                || code == PlaybackException.ERROR_CODE_DECODING_FAILED) {
            return "The device decoder could not play this media.";
        }
        // DRM errors occupy the 6xxx range.
        if (code >= PlaybackException.ERROR_CODE_DRM_UNSPECIFIED
                && code < 7000) {
            return "This protected media needs supported playback rights.";
        }
        // Reached for every code not matched above, for example 7000 or an unlisted code below the
        // DRM range.
        return "Couldn't play this media. Retry or check media information.";
    }
}
