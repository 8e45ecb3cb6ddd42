/*
 * Builds one dock button: a vertical cell with an icon above a single-line caption, given a click
 * handler and a content description.
 */
package com.privonex.ucturbo;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class RabexTabsDock {
    static View button(MainActivity activity, String icon, String label, View.OnClickListener click) {
        // A bar size of 0 selects the compact layout, with a 17dp icon and caption size 8 instead
        // of 20dp and 9.
        boolean compact = activity.barSz() == 0;
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, 0, 0, 0);
        IconView glyph = new IconView(activity, icon, activity.cText()).stroke(1.6f);
        cell.addView(glyph, new LinearLayout.LayoutParams(activity.dp(compact ? 17 : 20),
                activity.dp(compact ? 17 : 20)));
        TextView caption = activity.tv(label, compact ? 8 : 9, activity.cSub());
        caption.setSingleLine(true);
        caption.setIncludeFontPadding(false);
        caption.setGravity(Gravity.CENTER);
        cell.addView(caption, new LinearLayout.LayoutParams(-1, activity.dp(compact ? 12 : 14)));
        cell.setContentDescription(label);
        activity.rip(cell);
        cell.setOnClickListener(click);
        // Zero width with weight 1 and full height splits the parent row evenly among the buttons.
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1));
        return cell;
    }
}
