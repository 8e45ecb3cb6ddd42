/*
 * Shows short messages as a rounded pill overlaid at the bottom of an activity's content view. It
 * falls back to a platform Toast when there is no live activity or content root, or when building
 * the pill throws. The host is found by unwrapping the context, and failing that from the activity
 * registered by attach and held weakly. detach clears the registration only if it still refers to
 * the same activity. A new pill replaces any view carrying the shared tag, so only one is shown
 * per root.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

final class RabexToast {
    /**
     * Marks the pill so the next message can find and replace it in the same content root.
     */
    static final Object TAG = "rabexToast";
    /**
     * Held weakly so a registered activity can still be garbage collected after it is destroyed.
     */
    static WeakReference<Activity> current;

    static void attach(Activity activity) { current = new WeakReference<>(activity); }

    static void detach(Activity activity) {
        Activity attached = current == null ? null : current.get();
        // Comparing first stops an older activity's detach from clearing a newer activity's
        // registration.
        if (attached == activity) current = null;
    }

    static void show(Context context, CharSequence message, int duration) {
        Activity host = activity(context);
        Runnable task = () -> {
            // Checked when the task runs on the UI thread, because the activity may finish between
            // posting and running.
            if (host == null || host.isFinishing() || host.isDestroyed()) {
                Toast.makeText(context, message, duration).show();
                return;
            }
            try {
                ViewGroup root = host.findViewById(android.R.id.content);
                if (root == null) {
                    Toast.makeText(context, message, duration).show();
                    return;
                }
                View old = root.findViewWithTag(TAG);
                if (old != null) root.removeView(old);
                TextView pill = new TextView(context);
                pill.setTag(TAG);
                pill.setText(message);
                pill.setTextSize(14);
                pill.setTextColor(0xFFFFFFFF);
                pill.setGravity(Gravity.CENTER);
                pill.setMaxWidth((int) (context.getResources().getDisplayMetrics().widthPixels
                        * 0.86f));
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0xE62B3138);
                bg.setCornerRadius(dp(context, 24));
                pill.setBackground(bg);
                pill.setPadding(dp(context, 18), dp(context, 10), dp(context, 18),
                        dp(context, 10));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                lp.bottomMargin = dp(context, 72);
                root.addView(pill, lp);
                RabexMotion.toastIn(pill);
                // Display time mirrors Toast lengths: 3.5 seconds for LENGTH_LONG and 2 seconds
                // for any other value.
                long hold = duration == Toast.LENGTH_LONG ? 3500L : 2000L;
                pill.postDelayed(() -> RabexMotion.toastOut(pill, () -> {
                    // The parent check skips a pill that a newer message has already removed from
                    // root.
                    if (pill.getParent() == root) root.removeView(pill);
                }), hold);
            } catch (Throwable ignored) {
                Toast.makeText(context, message, duration).show();
            }
        };
        // Without a host, the message goes straight to a platform Toast posted on the main looper.
        if (host != null) host.runOnUiThread(task);
        else new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(context, message, duration).show());
    }

    static Activity activity(Context context) {
        Context base;
        // Walks at most 8 wrapper levels and stops at a non-wrapper or at a wrapper whose base is
        // itself, so a cyclic chain cannot loop forever.
        for (int depth = 0; depth < 8 && context != null; depth++, context = base) {
            if (context instanceof Activity) return (Activity) context;
            if (!(context instanceof ContextWrapper)) break;
            base = ((ContextWrapper) context).getBaseContext();
            if (base == context) break;
        }
        return current == null ? null : current.get();
    }

    static int dp(Context context, float value) {
        // Rounds value times density and clamps the result to at least 1 pixel; 24 at density 2.75
        // gives 66.
        return Math.max(1, Math.round(value * context.getResources().getDisplayMetrics().density));
    }
}
