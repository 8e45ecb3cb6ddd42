/*
 * Shows a row of Copy link, Paste and Share actions inside the suggestion panel while the address
 * field has focus. show checks the screen state, empties the suggestion box, cancels the pending
 * suggestion request and places the panel just below the top bar. append records the current tab
 * and two epoch counters when the row is built. Each click checks them again, so a row left over
 * from another tab or state does nothing.
 */
package com.privonex.ucturbo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class AddressActions {
    static void show(MainActivity activity) {
        // The panel is skipped when the address field is missing or unfocused, while the lock or
        // motion pause is active, or when there are no tabs.
        if (activity.urlEdit == null || !activity.urlEdit.hasFocus() ||
                activity.lockShowing || activity.motionPaused || activity.tabs.isEmpty())
            return;
        activity.topSuggBox.removeAllViews();
        activity.suggSeq++;
        activity.cancelSuggestionRequest();
        append(activity, activity.topSuggBox);
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) activity.topSuggSv.getLayoutParams();
        // The panel's top margin is set from the top bar's laid-out bottom, so it sits 4dp below
        // the bar.
        params.topMargin = activity.topBar.getBottom() + activity.dp(4);
        activity.topSuggSv.setLayoutParams(params);
        activity.topSuggSv.setVisibility(View.VISIBLE);
    }

    static void append(MainActivity activity, LinearLayout box) {
        MainActivity.Tab originalTab = activity.tab();
        long originalTabGeneration = originalTab.permissionEpoch,
                originalSearchGeneration = activity.privateSearchEpoch;
        // An empty result disables Copy link and Share. Paste, at index 1, stays enabled because
        // it does not need a URL.
        String targetUrl = ExternalUrl.valid(originalTab.url);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
        String[] labels = {"Copy link", "Paste", "Share"};
        for (int index = 0; index < labels.length; index++) {
            {
                TextView action = activity.tv(labels[index], 13f, activity.cText());
                action.setGravity(Gravity.CENTER);
                action.setMinHeight(activity.dp(48));
                action.setMaxLines(2);
                activity.rip(action);
                action.setEnabled(index == 1 || !targetUrl.isEmpty());
                action.setAlpha(action.isEnabled() ? 1f : .4f);
                row.addView(action, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                final int choice = index;
                action.setOnClickListener(view -> {
                    // The click is dropped if the active tab changed, if that tab's
                    // permissionEpoch or the privateSearchEpoch moved since the row was built, or
                    // if the lock or motion pause is active.
                    if (activity.tabs.isEmpty() || activity.tab() != originalTab ||
                            originalTab.permissionEpoch != originalTabGeneration ||
                            activity.privateSearchEpoch != originalSearchGeneration ||
                            activity.lockShowing || activity.motionPaused) return;
                    try {
                        ClipboardManager clipboard = (ClipboardManager)
                                activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (choice == 0) {
                            // When the clipboard service is null, Copy link silently does nothing
                            // and shows no toast.
                            if (clipboard != null) {
                                clipboard.setPrimaryClip(ClipData.newPlainText("Link",
                                        targetUrl));
                                RabexToast.show(activity, "Link copied",
                                        Toast.LENGTH_SHORT);
                            }
                        } else if (choice == 1) {
                            if (clipboard == null || !clipboard.hasPrimaryClip()) {
                                RabexToast.show(activity, "Clipboard is empty",
                                        Toast.LENGTH_SHORT);
                                return;
                            }
                            ClipData clip = clipboard.getPrimaryClip();
                            CharSequence text = clip != null && clip.getItemCount() > 0 ?
                                    clip.getItemAt(0).getText() : null;
                            // Clips that are not text give null text. Both those and text longer
                            // than 16,384 chars are refused with a toast instead of being pasted.
                            if (text == null || text.length() > 16_384) {
                                RabexToast.show(activity,
                                        "Clipboard text unavailable or too long",
                                        Toast.LENGTH_SHORT); return;
                            }
                            activity.urlEdit.setText(text);
                            // The caret is moved to the end of the pasted text before focus is
                            // requested again.
                            activity.urlEdit.setSelection(activity.urlEdit.length());
                            activity.urlEdit.requestFocus();
                        } else {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, targetUrl);
                            activity.startActivity(Intent.createChooser(share, "Share link"));
                        }
                    } catch (RuntimeException ignored) {
                        RabexToast.show(activity, "Link action unavailable",
                                Toast.LENGTH_SHORT);
                    }
                });
            }
        }
        // The row is appended to the box, which show has emptied beforehand.
        box.addView(row);
    }
}
