/*
 * Shows the photo candidates of one detected Instagram item as a list sheet, then a card for one
 * source that lets the user analyze it or start its download. Each callback first rechecks
 * ui.current against the tab, WebView, generation and session captured when the sheet opened, so a
 * page change reports stale instead of acting. Analyze and Back both reopen this list, which is
 * how refreshed server metadata becomes visible.
 */
package com.privonex.ucturbo;

import android.webkit.WebView;

final class VdPhotoUi {
    static void show(MediaQualityUi ui, DetectedMedia.Item item, MainActivity.Tab tab, WebView active, long generation, String sessionId, String pageUrl, boolean privateMode) {
        MainActivity a = ui.a;
        if (!ui.current(tab, active, generation, sessionId)) return;
        String[] rows = new String[item.options.size()];
        for (int index = 0; index < rows.length; index++) {
            DetectedMedia.Option option = item.options.get(index);
            // An empty reportedMime means the source has no server metadata yet. For example,
            // image/png with reportedSize -1 reads "Photo source 1 - image/png / size unknown".
            rows[index] = "Photo source " + (index + 1) + " - " + (option.reportedMime.isEmpty() ?
                    "format / size unverified" :
                    option.reportedMime + " / " + (option.reportedSize < 0 ? "size unknown" : DlEngine.size(option.reportedSize)));
        }
        ui.a.listSheet("Instagram photo sources", "Exact post's page-supplied photo candidates. These are not video qualities, original resolution or converted files. No download queued.", rows, index -> {
            if (!ui.current(tab, active, generation, sessionId)) {
                ui.stale();
                return;
            }
            DetectedMedia.Option option = item.options.get(index);
            PlainPopupCard.present(a, a.newAb(), "Photo download", "Analyze first using the existing network choice. Server image format is required; URL suffix and page dimensions are not proof. Final name/save/network confirmation follows, one selected file only.")
                    .setNeutralButton("Analyze source", (dialog, which) -> ui.analyze(option, tab, active, generation, sessionId, pageUrl, privateMode, () -> show(ui, item, tab, active, generation, sessionId, pageUrl, privateMode)))
                    .setPositiveButton("Review download", (dialog, which) -> {
                        if (!ui.current(tab, active, generation, sessionId)) {
                            ui.stale();
                            return;
                        }
                        // Only MIME types that VdPhotoSource maps to an extension pass this check,
                        // so an unanalyzed or non-image source stops here and nothing is queued.
                        if (VdPhotoSource.extension(option.reportedMime).isEmpty()) {
                            a.infoSheet("info", 0xff0878ff, "Analyze photo first", "Select Analyze source, then choose the same source again after verified image server metadata appears. No download created.");
                            return;
                        }
                        // The name is stored on the shared item, and startDownload then receives
                        // the item carrying it.
                        item.downloadName = VdPhotoSource.suggestedName(option.url, option.reportedMime);
                        ui.startDownload(item, option, tab, active, generation, sessionId, pageUrl, privateMode, null);
                    })
                    .setNegativeButton("Back", (dialog, which) -> show(ui, item, tab, active, generation, sessionId, pageUrl, privateMode))
                    .show();
        });
    }
}
