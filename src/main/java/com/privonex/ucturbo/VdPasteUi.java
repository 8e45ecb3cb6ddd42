package com.privonex.ucturbo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Video Downloader entry and its one in-place link resolve: a YouTube link goes through
 * VdYoutubeSource, any other page is opened in the current tab and scanned by VdPageResolver.
 * Results go to the caller's InlineResult (the page's VdInlineUi).
 */
final class VdPasteUi {
    /** Same shape as VdPageResolver.Result.ready; VdYoutubeSource hands its chosen pair here. */
    interface InlineResult {
        void ready(List<DetectedMedia.Item> items, MainActivity.Tab tab, WebView web,
                   long epoch, String page, String userAgent);
    }

    final MainActivity a;
    /** The open Video Downloader page's activity card. */
    VdInlineUi inlineView;
    /** The running request, a VdPageResolver or a VdYoutubeSource; its status line. */
    Object inPlace;
    Consumer<String> inPlaceStatus;

    VdPasteUi(MainActivity a) { this.a = a; }

    void entry() { VdTheme.pending(a, ""); }

    boolean resolvingInPlace() {
        Object r = inPlace;
        return r instanceof VdPageResolver ? ((VdPageResolver) r).active()
                : r instanceof VdYoutubeSource && !((VdYoutubeSource) r).ended;
    }

    /** Ends the request (a YouTube source also releases the blank WebView it attached). */
    void cancelInPlace() {
        Object r = inPlace; inPlace = null; inPlaceStatus = null;
        if (r instanceof VdPageResolver) ((VdPageResolver) r).cancel();
        else if (r instanceof VdYoutubeSource) ((VdYoutubeSource) r).cancel();
    }

    static boolean youtube(String url) {
        try {
            String h = new URI(url).getHost(); h = h == null ? "" : h.toLowerCase(Locale.ROOT);
            return h.equals("youtu.be") || h.equals("youtube.com") || h.endsWith(".youtube.com");
        } catch (Exception e) { return false; }
    }

    /**
     * Starts one request for url, replacing any earlier one. inPlace is set before start, so the
     * first status the request reports already sees it running.
     */
    void openInPlace(String url, BooleanSupplier attached, Consumer<String> status, InlineResult result) {
        cancelInPlace();
        inPlaceStatus = status;
        if (youtube(url)) {
            VdYoutubeSource source;
            try { source = new VdYoutubeSource(a, url, attached, status, result); }
            catch (IOException e) { status.accept(e.getMessage() + ". Nothing downloaded."); return; }
            inPlace = source; source.start();
            return;
        }
        try { VdPageTarget.checked(url); }
        catch (IllegalArgumentException e) { status.accept("Unsupported page link. Nothing downloaded."); return; }
        // The same entry checks as a YouTube request, then the site's own block and download permission.
        String reason = attached.getAsBoolean() ? VdYoutubeContext.entry(a) : "closed";
        if (reason.isEmpty() && (a.t9().blocked(url) || a.siteInt(a.hostOf(url), "dlPerm", 1) == 2)) reason = "permission";
        if (reason.isEmpty() && !a.dl().e.online()) reason = "offline";
        if (!reason.isEmpty()) { status.accept(VdYoutubeContext.message(reason)); return; }
        // openUrl loads the page in the current tab (address and pageCompleted reset at once), so
        // the resolver's first poll never scans the previous page.
        MainActivity.Tab t = a.tab();
        a.openUrl(url);
        if (a.tabs.isEmpty() || a.tab() != t || t.wv == null) { status.accept(VdYoutubeContext.message("anchor")); return; }
        VdPageResolver resolver = new VdPageResolver(a, t, url, attached, new VdPageResolver.Result() {
            @Override public void ready(List<DetectedMedia.Item> items, MainActivity.Tab tab, WebView web,
                                        long epoch, String page, String userAgent) {
                status.accept("Page media ready for review. Nothing downloaded.");
                result.ready(items, tab, web, epoch, page, userAgent);
            }
            @Override public void unavailable(String message) { status.accept(message); }
        });
        inPlace = resolver; resolver.start();
    }

    /** Fills field from the clipboard's first text item; it does not start a request. */
    void clipboard(EditText field) {
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm == null ? null : cm.getPrimaryClip();
        CharSequence text = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).getText() : null;
        String s = text == null ? "" : text.toString().trim();
        if (s.isEmpty()) { RabexToast.show(a, "Clipboard is empty", Toast.LENGTH_SHORT); return; }
        // The field holds at most 8192 characters; a longer link is refused instead of cut.
        if (s.length() > 8192) { RabexToast.show(a, "Clipboard text is too long for a link", Toast.LENGTH_SHORT); return; }
        field.setText(s); field.setSelection(field.length());
    }
}
