/*
 * Runs when the dialog is shown and hands everything to owner's __lambda_newDownloadOutput_13. The
 * captured dialog comes first and the DialogInterface that fired comes last.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

public final class DlUiShowListener implements DialogInterface.OnShowListener {
    public final DlUi owner;
    /**
     * Captured separately from the DialogInterface argument, so the owner receives both the typed
     * dialog and the callback source.
     */
    public final AlertDialog dialog;
    public final String baseName;
    public final EditText nameField;
    /**
     * A primitive copy taken at construction, while keepSourceBox reflects its state when the
     * owner reads it.
     */
    public final boolean keepSource;
    public final CheckBox keepSourceBox;
    public final Runnable onDone;
    public final String prefix;
    public final String suffix;
    public final EditText sizeField;
    public final DlCore.Item item;
    public final CheckBox boxA;
    public final CheckBox boxB;
    /**
     * These arrays are shared references, so values written before the dialog shows are the ones
     * passed on.
     */
    public final int[] bitrates;
    public final long[] sizes;
    public final int[] indexes;
    public final BooleanSupplier stop;

    public DlUiShowListener(DlUi owner, AlertDialog dialog, String baseName, EditText nameField,
            boolean keepSource, CheckBox keepSourceBox, Runnable onDone, String prefix,
            String suffix, EditText sizeField, DlCore.Item item, CheckBox boxA, CheckBox boxB,
            int[] bitrates, long[] sizes, int[] indexes, BooleanSupplier stop) {
        this.owner = owner;
        this.dialog = dialog;
        this.baseName = baseName;
        this.nameField = nameField;
        this.keepSource = keepSource;
        this.keepSourceBox = keepSourceBox;
        this.onDone = onDone;
        this.prefix = prefix;
        this.suffix = suffix;
        this.sizeField = sizeField;
        this.item = item;
        this.boxA = boxA;
        this.boxB = boxB;
        this.bitrates = bitrates;
        this.sizes = sizes;
        this.indexes = indexes;
        this.stop = stop;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        owner.__lambda_newDownloadOutput_13(dialog, baseName, nameField, keepSource, keepSourceBox, onDone,
                prefix, suffix, sizeField, item, boxA, boxB, bitrates, sizes, indexes, stop,
                dialogInterface);
    }
}
