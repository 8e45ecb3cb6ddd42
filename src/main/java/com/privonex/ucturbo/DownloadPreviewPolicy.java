/*
 * Classifies a content or file item by scheme, name suffix and, for PDF, MIME type to choose a
 * preview. Names are lowercased with Locale.ROOT so matching is locale-independent, and a null
 * name never matches.
 */
package com.privonex.ucturbo;

import java.util.Locale;

final class DownloadPreviewPolicy {
    /**
     * Either a PDF MIME type or a .pdf name qualifies, but only for content: URIs.
     */
    static boolean contentPdf(String scheme, String name, String mime) {
        return "content".equalsIgnoreCase(scheme) && (
                "application/pdf".equalsIgnoreCase(mime)
                        || (name != null && name.toLowerCase(Locale.ROOT).endsWith(".pdf")));
    }

    /**
     * The mime argument is ignored; only a .txt or .csv name suffix counts.
     */
    static boolean contentText(String scheme, String name, String mime) {
        if (!"content".equalsIgnoreCase(scheme)) return false;
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".txt") || lower.endsWith(".csv");
    }

    /** Returns the zip/office extension of a content or file name, or an empty string. */
    static String officeKind(String scheme, String name) {
        if (!"content".equalsIgnoreCase(scheme) && !"file".equalsIgnoreCase(scheme)) return "";
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        for (String kind : new String[]{"zip", "docx", "xlsx", "pptx"})
            if (lower.endsWith("." + kind)) return kind;
        return "";
    }
}
