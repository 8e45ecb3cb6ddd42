/*
 * Same as the first click listener, but each click goes to owner's __lambda_newDownloadOutput_12
 * with the same captured values and the clicked view.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

public final class DlUiSecondClickListener implements View.OnClickListener {
    public final DlUi owner;
    public final String baseName;
    public final EditText nameField;
    /**
     * A primitive copy fixed at construction, while keepSourceBox can be read for its state when
     * the click arrives.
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
     * These arrays are held by reference, so entries changed after construction are the ones
     * forwarded.
     */
    public final int[] bitrates;
    public final long[] sizes;
    public final int[] indexes;
    public final AlertDialog dialog;
    /**
     * Forwarded unevaluated, so its result depends on when the owner calls it.
     */
    public final BooleanSupplier stop;

    public DlUiSecondClickListener(DlUi owner, String baseName, EditText nameField,
            boolean keepSource, CheckBox keepSourceBox, Runnable onDone, String prefix,
            String suffix, EditText sizeField, DlCore.Item item, CheckBox boxA, CheckBox boxB,
            int[] bitrates, long[] sizes, int[] indexes, AlertDialog dialog,
            BooleanSupplier stop) {
        this.owner = owner;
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
        this.dialog = dialog;
        this.stop = stop;
    }

    @Override
    public final void onClick(View view) {
        owner.__lambda_newDownloadOutput_12(baseName, nameField, keepSource, keepSourceBox, onDone,
                prefix, suffix, sizeField, item, boxA, boxB, bitrates, sizes, indexes, dialog,
                stop, view);
    }
}
