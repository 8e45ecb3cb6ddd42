/*
 * Full-screen translucent dialog for a bottom sheet. reveal stores the sheet and springs it in,
 * and dismiss slides it down 24 dp over 180 ms before really closing. The closing flag blocks
 * repeat dismisses during the slide, and every view in the sheet is disabled meanwhile so taps
 * cannot fire. With motion off or no sheet, both steps happen at once.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/** Translucent dialog hosting a bottom sheet that springs in and slides down on dismiss. */
final class RabexMenuDialog extends Dialog {
    View sheet; boolean closing;
    RabexMenuDialog(Context c) { super(c, android.R.style.Theme_Translucent_NoTitleBar); }
    /**
     * Must run before dismiss for the slide-out to happen; until a sheet is stored, dismiss closes
     * immediately.
     */
    void reveal(View v) { sheet = v; v.animate().cancel(); if (!RabexMotion.enabled(getContext())) { RabexMotion.rest(v); return; } v.setAlpha(1f); RabexMotion.sheetSpringIn(v); }
    @Override public void dismiss() {
        // Calls during the slide, or on a dialog not showing, are ignored.
        if (closing || !isShowing()) return;
        if (sheet == null || !RabexMotion.enabled(getContext())) { closeNow(); return; }
        closing = true;
        disableChildren(sheet);
        sheet.animate().cancel();
        sheet.animate().translationY(24 * sheet.getResources().getDisplayMetrics().density)
                .setDuration(180L)
                .setInterpolator(new DecelerateInterpolator()).withEndAction(this::closeNow).start();
    }
    void disableChildren(View v) {
        v.setEnabled(false);
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) disableChildren(g.getChildAt(i));
    }
    void cancelChildren(View v) {
        // Clear pending end actions and stop running animations across the whole tree.
        v.animate().withEndAction(null); v.animate().cancel();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) cancelChildren(g.getChildAt(i));
        }
    }
    /**
     * Clears the flag, then cancels animations and end actions across the sheet so none of them
     * runs after the dialog is gone.
     */
    void closeNow() { closing = false; if (sheet != null) cancelChildren(sheet); super.dismiss(); }
}
