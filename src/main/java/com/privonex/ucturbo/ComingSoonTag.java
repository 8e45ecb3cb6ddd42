/*
 * Appends a smaller, recoloured "Coming Soon" suffix to the first non-empty text in a view tree.
 * marked and markFirst search the tree depth-first, append rewrites the text and its accessibility
 * description, and label builds the styled string.
 */
package com.privonex.ucturbo;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The "Coming Soon" label for controls that are shown but not implemented.
 *  It is applied to the first text-bearing view of a control. */
final class ComingSoonTag {
    static CharSequence label(String title) {
        SpannableString out=new SpannableString(title+"  Coming Soon");
        // Both spans start at the title's end, so for "Sync" they cover indexes 4 to 17: the two
        // spaces and the suffix.
        out.setSpan(new ForegroundColorSpan(0xFFE34C55),title.length(),out.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        out.setSpan(new RelativeSizeSpan(0.74f),title.length(),out.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return out;
    }

    static void append(TextView view) {
        String title=view.getText().toString();
        // Text that already carries the suffix is skipped, so marking the same view twice leaves
        // it unchanged.
        if(title.contains("Coming Soon")) return;
        view.setText(label(title));
        view.setContentDescription(title+". Coming Soon. Not implemented.");
    }

    static View marked(View view) {
        markFirst(view);
        return view;
    }

    static boolean markFirst(View view) {
        if(view instanceof TextView) {
            TextView text=(TextView)view;
            // An empty TextView yields false, so the parent's loop moves on to the next child.
            if(text.getText().length()>0) { append(text); return true; }
            return false;
        }
        if(view instanceof ViewGroup) {
            ViewGroup group=(ViewGroup)view;
            for(int i=0;i<group.getChildCount();i++)
                if(markFirst(group.getChildAt(i))) return true;
        }
        return false;
    }
}
