/*
 * Drives the preview working files screen: it lists sets from VdPreviewRecovery, confirms one, and
 * runs retention or resumption off the UI thread. show computes each set's fingerprint and size on
 * a background thread and posts the card to a.ui. The fingerprint captured there is passed into
 * retain, so files that changed between listing and confirmation are refused. perform serializes
 * work through VdInlineUi.recoveryBusy and requires VdInlineUi.stopForRecovery to succeed first.
 */
package com.privonex.ucturbo;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.List;

final class VdPreviewRecoveryUi {
    final DlUi ui; final MainActivity a; final File root, recovery;

    VdPreviewRecoveryUi(DlUi ui) {
        // Preview sets live in "dl" under the app's files directory, the same root that
        // VdPreviewRecovery inventories. Recovery groups go to the engine's recovery root.
        this.ui = ui; this.a = ui.a; root = new File(a.getFilesDir(), "dl"); recovery = ui.e.recoveryRoot();
    }

    void show() {
        new Thread(() -> {
            try {
                List<File> files = VdPreviewRecovery.inventory(root);
                String[] rows = new String[files.size()], ids = new String[files.size()];
                for (int index = 0; index < files.size(); index++) {
                    ids[index] = VdPreviewRecovery.fingerprint(files.get(index));
                    // The row size counts both the partial file and its ".stream" directory.
                    rows[index] = VdPreviewRecovery.label(files.get(index)) + " · " +
                            DlEngine.size(StreamRecovery.bytes(files.get(index)) + StreamRecovery.bytes(new File(files.get(index) + ".stream")));
                }
                a.ui.post(() -> {
                    PlainPopupCard card = new PlainPopupCard(a, "Preview working files");
                    if (files.isEmpty()) card.note("No preview working files. Retained copies are in Stream recovery.");
                    for (int index = 0; index < files.size(); index++) {
                        final int choice = index;
                        card.action("download", rows[index], "Keep old files and free a preview slot", () -> {
                            if (card.dialog != null) card.dialog.dismiss();
                            confirm(files.get(choice), ids[choice], rows[choice]);
                        });
                    }
                    card.show();
                });
            } catch (Exception error) { error(error); }
        }, "preview-inventory").start();
    }

    void confirm(File file, String id, String label) {
        PlainPopupCard card = new PlainPopupCard(a, "Keep this preview?");
        card.note(label).row("download", "Keep in Stream recovery", "Export after retention completes").row("info", "Free one preview slot only", "Phone storage is not freed. No deletion.");
        card.builder.setNegativeButton("Cancel", null).setPositiveButton("Keep & free slot", (dialog, which) -> perform(() -> VdPreviewRecovery.retain(root, recovery, file, true, id)));
        card.show();
    }

    void perform(Work work) {
        if (VdInlineUi.recoveryBusy) return;
        VdInlineUi.recoveryBusy = true;
        // If stopping fails, the busy flag is cleared at once so a later attempt can run.
        // Otherwise it stays set until the result is posted back.
        if (!VdInlineUi.stopForRecovery()) { VdInlineUi.recoveryBusy = false; error(new IOException("Preview is still stopping")); return; }
        new Thread(() -> {
            // The returned group is ignored and the success text is fixed. A failure shows the
            // exception message, such as "Preview files changed. Review again." from a stale
            // fingerprint.
            String result; try { work.run(); result = "Preview files kept in Stream recovery. One preview slot freed; phone storage was not freed. Export makes a copy."; } catch (Exception error) { result = error.getMessage(); }
            final String message = result;
            a.ui.post(() -> { VdInlineUi.recoveryBusy = false; PlainPopupCard.present(a, a.ab(), "Preview recovery", message).setPositiveButton("OK", null).show(); });
        }, "preview-retain").start();
    }

    void retained(File group) {
        try {
            String phase = StreamRecovery.detail(group).optString("phase");
            PlainPopupCard card = new PlainPopupCard(a, "Preview recovery");
            card.note("Export-only retained preview. No restore or playback guarantee. Phone storage is not freed.");
            // Only a group whose recorded phase is "complete" offers export. Any other phase
            // offers to finish, which calls VdPreviewRecovery.resume to reconcile it.
            if (phase.equals("complete")) card.action("download", "Export recovery copy", "Choose where to save a copy", () -> {
                // The group is stored on the activity before the picker launches, and is cleared
                // again if startActivityForResult throws.
                card.dialog.dismiss(); a.pendingStreamRecoveryExport = group;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip").putExtra(Intent.EXTRA_TITLE, "RABEX-preview-recovery.zip");
                try { a.startActivityForResult(intent, 7788); } catch (Exception error) { a.pendingStreamRecoveryExport = null; error(error); }
            });
            else card.action("download", "Finish interrupted retention", "No delete or overwrite", () -> { card.dialog.dismiss(); perform(() -> VdPreviewRecovery.resume(root, recovery, group, true)); });
            card.show();
        } catch (Exception error) { error(error); }
    }

    void error(Exception error) {
        a.ui.post(() -> PlainPopupCard.present(a, a.ab(), "Preview recovery unavailable", error.getMessage()).setPositiveButton("OK", null).show());
    }

    interface Work { File run() throws Exception; }
}
