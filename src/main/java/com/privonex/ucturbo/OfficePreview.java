/*
 * Shows an Office or ZIP file in a modal page and fills it from a background thread. open builds
 * the dialog, then the worker copies a content Uri into a cache temp file or uses the path
 * directly, runs OfficeContent.Reader and posts the text back. An AtomicBoolean and the dismiss
 * listener link the two: dismissing marks the result unwanted and interrupts the worker, whose
 * interrupt checks then stop it.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

final class OfficePreview {
    static void open(MainActivity a, Uri u, String displayName) {
        String kind = DownloadPreviewPolicy.officeKind(u.getScheme(), displayName);
        // Opens nothing when the name yields no supported kind or while private world, an
        // incognito tab or the lock screen is active.
        if (kind.isEmpty() || a.privateWorldActive || a.tab().incognito || a.lockShowing) return;
        if ("content".equalsIgnoreCase(u.getScheme()) && !a.safeDocumentUri(u)) return;
        LinearLayout b=a.mbody();
        android.app.Dialog d=a.mpage("zip".equals(kind)?"ZIP contents":"Office content",b,7);
        b.addView(a.tv("zip".equals(kind)?"Read-only list. Files are not extracted or run.":"Text and stored values only. Layout, images and page breaks are not reproduced.",14,a.cSub()));
        TextView content=a.tv("Reading file...",14,a.cText()); content.setTypeface(Typeface.MONOSPACE); content.setTextIsSelectable(true); content.setPadding(a.dp(4),a.dp(16),a.dp(4),a.dp(16)); b.addView(content);
        b.addView(a.tv("Offline preview. 32 MB input limit; bounded text/XML. No macros, formula calculation or external links are run. Password-protected files and older Office formats are not supported.",12,a.cSub()));
        TextView c=a.tv("Close",15,FeatureTheme.accent(a,7)); c.setGravity(17); c.setMinHeight(a.dp(48)); c.setOnClickListener(x->d.dismiss()); b.addView(c);
        // The temp file is deleted in finally on success and failure alike. Text is set only if
        // the dialog is still alive and showing; any failure shows one generic message, with an
        // added isDestroyed check.
        AtomicBoolean alive=new AtomicBoolean(true); a.protectWorldDialog(d); Thread t=new Thread(()->{File temp=null; try{File f; if("content".equalsIgnoreCase(u.getScheme())){temp=File.createTempFile("rabex_content_",".zip",a.getCacheDir()); copy(a.getContentResolver().openInputStream(u),temp); f=temp;} else f=new File(u.getPath()); final String result; try(OfficeContent.Reader r=new OfficeContent.Reader(f)){result="zip".equals(kind)?r.listing():r.preview(kind);} final String text=result; a.presentExternal(()->{if(alive.get()&&d.isShowing()) content.setText(text);},()->{});} catch(Exception e){a.ui.post(()->{if(alive.get()&&d.isShowing()&&!a.isDestroyed()) content.setText("Could not preview this file. It may be unsupported, damaged, password-protected, too large or over the preview limits.");});} finally{if(temp!=null)temp.delete();}},"rabex-content-preview");
        // The listener is attached before show and start, so a dismissal at any moment stops the
        // worker and removes the page from pageStack.
        d.setOnDismissListener(x->{alive.set(false);t.interrupt();a.pageStack.remove(d);}); d.show(); t.start();
    }
    /**
     * Closes the given stream and streams 8 KiB chunks under its own five-second deadline and
     * interrupt check; once the running total passes 32 MiB it throws, matching Reader's MAX_FILE
     * so an oversized file fails during the copy.
     */
    static void copy(InputStream in,File out)throws java.io.IOException{try(InputStream input=in; OutputStream o=new FileOutputStream(out)){if(input==null)throw new java.io.IOException("No file data");byte[]b=new byte[8192];long t=0,deadline=System.nanoTime()+5_000_000_000L,w;while((w=input.read(b))!=-1){if(Thread.currentThread().isInterrupted()||System.nanoTime()>deadline)throw new java.io.IOException("Copy stopped");t+=w;if(t>32L*1024*1024)throw new java.io.IOException("Input limit");o.write(b,0,(int)w);}}}
}
