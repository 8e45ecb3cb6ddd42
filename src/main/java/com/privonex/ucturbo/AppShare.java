/*
 * Builds the "Share RABEX" menu rows and the share dialog, choosing English or Hindi text from the
 * "lang" preference. The live Share row opens a dialog that previews the fixed share text and
 * hands it to activity.shareText. The other two rows are marked coming soon and have no action.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AppShare {
    /**
     * Returns the message that is shown and shared, with a Hindi variant chosen by the flag.
     */
    static String text(boolean hindi) {
        return hindi ? "RABEX Browser \u0906\u091c\u093c\u092e\u093e\u090f\u0901\u0964\nhttps://browser.example" :
                "Try RABEX Browser.\nhttps://browser.example";
    }

    static String label(MainActivity activity, String english, String hindi) {
        // A missing preference defaults to "en", and only the exact value "hi" selects Hindi.
        boolean hi = "hi".equals(activity.sp.getString("lang", "en"));
        return hi ? hindi : english;
    }

    static void rows(MainActivity activity, LinearLayout body) {
        body.addView(activity.mrow(label(activity, "Share RABEX", "RABEX शेयर करें"),
                null, () -> show(activity)));
        // Both informational rows pass a null action and are wrapped by ComingSoonTag.marked.
        body.addView(ComingSoonTag.marked(activity.mrow(label(activity, "Referral codes",
                        "\u0930\u0947\u092b\u093c\u0930\u0932 \u0915\u094b\u0921"), label(activity,
                                "No code or reward until the service is ready.",
                                "सेवा तैयार होने तक कोई कोड या इनाम नहीं।"), null)));
        body.addView(ComingSoonTag.marked(activity.mrow(label(activity,
                        "Downloads and active use", "डाउनलोड और सक्रिय उपयोग"),
                label(activity, "Live verified totals are not available yet.",
                        "सत्यापित लाइव कुल संख्या अभी उपलब्ध नहीं है।"), null)));
    }

    static void show(MainActivity activity) {
        LinearLayout body = activity.mbody();
        Dialog dialog = activity.mpage(label(activity, "Share RABEX", "RABEX शेयर करें"),
                body);
        body.addView(activity.tv(label(activity,
                        "Send the website link with Android's share sheet.",
                        "Android की शेयर सूची से वेबसाइट का लिंक भेजें।"), 13f,
                activity.cSub()));
        // The preview text uses the language at the moment the dialog opens. The click handler
        // reads the preference again, so it shares in whatever language is set when the button is
        // tapped.
        body.addView(activity.tv(text("hi".equals(activity.sp.getString("lang", "en"))),
                15f, activity.cText()));
        body.addView(activity.tv(label(activity, "Fixed website link. No tracking code in this share.",
                "वेबसाइट का तय लिंक। इस शेयर में कोई ट्रैकिंग कोड नहीं।"), 12f, activity.cSub()));
        TextView share = activity.pbtn(label(activity, "Open share sheet",
                "शेयर सूची खोलें"));
        body.addView(share);
        share.setOnClickListener(view -> activity.shareText("RABEX Browser",
                text("hi".equals(activity.sp.getString("lang", "en")))));
        TextView cancel = activity.sbtn(label(activity, "Cancel", "रद्द करें"));
        body.addView(cancel);
        cancel.setOnClickListener(view -> dialog.dismiss());
        // The dialog is shown only after every view and listener has been added to its body.
        dialog.show();
    }
}
