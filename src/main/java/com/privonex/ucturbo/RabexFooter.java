/*
 * Gives alert dialog buttons a shared compact style and builds AlertDialog.Builder objects whose
 * create() wires each dialog into its host activity. Dialogs from securityConfirmBuilder go into a
 * weak set, and apply gives their positive and negative buttons a filled and an outlined style
 * instead. Each dialog is styled twice, once posted after its decor view attaches and once from
 * the show listener. Both passes call apply and then RabexAppearance with the route captured when
 * the builder was made. For a PlayerActivity host, show increments openMenus and dismiss
 * decrements it, floored at zero.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.Button;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Styles alert dialog buttons and builds dialogs wired to the hosting screen. */
final class RabexFooter {
    /**
     * Weak keys let a finished dialog be collected without being removed by hand; membership alone
     * selects the security styling in apply.
     */
    private static final Set<AlertDialog> securityConfirms =
            Collections.newSetFromMap(new WeakHashMap<AlertDialog, Boolean>());

    static Button action(Context c, String text) {
        Button b = new Button(c);
        b.setText(text);
        button(b);
        return b;
    }

    static void button(Button b) {
        if (b == null) return;
        b.setTag("rabexCompactAction");
        PopupGlass.actionButton(b);
        TapFeedback.apply(b);
    }

    static void apply(AlertDialog dialog) {
        // Only buttons with non-empty text are restyled here, so an unused button slot keeps its
        // default look.
        if (securityConfirms.contains(dialog)) {
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positive != null && positive.getText().length() > 0) securityPositive(positive);
            Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (negative != null && negative.getText().length() > 0) securityNegative(negative);
            Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (neutral != null && neutral.getText().length() > 0) button(neutral);
            return;
        }
        int[] ids = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        // button() returns early on null, so a dialog missing some of these buttons is handled.
        for (int id : ids) button(dialog.getButton(id));
    }

    private static void securityPositive(Button b) {
        Context context = b.getContext();
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(0xFF079BBC);
        surface.setCornerRadius(PopupGlass.dp(context, 16));
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), surface, null));
        // Clears the theme's background tint so it does not recolour the custom ripple surface.
        b.setBackgroundTintList(null);
        b.setTextColor(0xFFFFFFFF);
        b.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        b.setAllCaps(false);
        b.setMinHeight(PopupGlass.dp(context, 48));
    }

    private static void securityNegative(Button b) {
        Context context = b.getContext();
        boolean dark = PopupGlass.dark(context);
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(Color.TRANSPARENT);
        surface.setCornerRadius(PopupGlass.dp(context, 16));
        surface.setStroke(PopupGlass.dp(context, 1), dark ? 0xFF8C9BAA : 0xFF6B7F93);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(dark ? 0x448DCBFF : 0x220878CF),
                surface, null));
        b.setBackgroundTintList(null);
        b.setTextColor(dark ? 0xFFC8D2DC : 0xFF33465C);
        b.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        b.setAllCaps(false);
        b.setMinHeight(PopupGlass.dp(context, 48));
    }

    static AlertDialog.Builder builder(Context c, int theme) { return builder(c, theme, false); }

    static AlertDialog.Builder securityConfirmBuilder(Context c, int theme) { return builder(c, theme, true); }

    private static AlertDialog.Builder builder(Context c, int theme, boolean securityConfirm) {
        // Captured at builder time, so both styling passes use this value even if the current
        // route changes before the dialog shows.
        String appearanceRoute = RabexAppearance.captureRoute();
        return new AlertDialog.Builder(c, theme) {
            @Override public AlertDialog create() {
                final AlertDialog dialog = super.create();
                ScreenshotPolicy.publicWindow(dialog.getWindow());
                if (c instanceof PlayerActivity) {
                    final PlayerActivity player = (PlayerActivity) c;
                    if (player.privateSource) {
                        // Tracked in the player's set for the dialog's lifetime; the dismiss
                        // listener below removes it again.
                        player.privateDialogs.add(dialog);
                        if (dialog.getWindow() != null) MainActivity.secureWindow(dialog.getWindow());
                    }
                    // A dialog holds one dismiss listener, so this replaces the one the builder
                    // installed; the caller's listener is kept in callerDismiss and called first.
                    dialog.setOnDismissListener(dismissed -> {
                        if (callerDismiss != null) callerDismiss.onDismiss(dismissed);
                        player.privateDialogs.remove(dialog);
                        // Only the showing hook increments menu state. Do not make
                        // a possibly cancelled `create()` permanently block chrome.
                        player.openMenus = Math.max(0, player.openMenus - 1);
                        player.kick();
                    });
                }
                // Security confirmations always get a secure window, whatever the host activity
                // is.
                if (securityConfirm) {
                    securityConfirms.add(dialog);
                    MainActivity.secureWindow(dialog.getWindow());
                }
                if (c instanceof MainActivity) {
                    MainActivity activity = (MainActivity) c;
                    RabexAlertTheme.install(activity, dialog);
                    activity.protectWorldDialog(dialog);
                }
                // Posting from attach lets the buttons exist before restyling. Together with the
                // show listener, this means each dialog is styled twice.
                dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View v) {
                        v.post(() -> {
                            RabexFooter.apply(dialog);
                            RabexAppearance.applyDialog(dialog, appearanceRoute);
                        });
                    }

                    @Override public void onViewDetachedFromWindow(View v) { }
                });
                dialog.setOnShowListener(d -> {
                    if (c instanceof PlayerActivity) {
                        PlayerActivity player = (PlayerActivity) c;
                        // Counts the open dialog and cancels the pending hide runnable, so the
                        // player does not hide while the dialog shows.
                        player.openMenus++;
                        player.h.removeCallbacks(player.hide);
                        player.themePlayerDialog(dialog);
                    }
                    apply(dialog);
                    RabexAppearance.applyDialog(dialog, appearanceRoute);
                });
                return dialog;
            }

            // Holds the listener the caller set on the builder so the dismiss wrapper can chain to
            // it; only PlayerActivity hosts read it.
            private DialogInterface.OnDismissListener callerDismiss;

            @Override public AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener l) {
                callerDismiss = l;
                return super.setOnDismissListener(l);
            }

            // Goes through the overridden create so every shown dialog gets the wiring above.
            @Override public AlertDialog show() { AlertDialog d = create(); d.show(); return d; }
        };
    }
}
