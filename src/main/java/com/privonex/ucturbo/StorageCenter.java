/*
 * Builds a read-only storage inspection page. show() opens a dialog of navigation rows and starts
 * a worker thread that queries MediaStore categories into rows and notes, sizes the app cache
 * directories, then posts a summary back to the UI thread. fill() lists up to 100 of those rows by
 * size or by modification date, but only once that post has set ready. Every step checks normal(),
 * and dismissing the dialog clears alive and cancels the shared signal, so a running scan stops by
 * throwing.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * State covers one opening of the page: once the dialog is dismissed, alive stays false, so
 * normal() refuses all further work on this instance.
 */
final class StorageCenter {
    final MainActivity activity;
    /**
     * alive is read by the worker thread through normal(); ready is set on the UI thread only
     * after the scan summary arrives, and fill() does nothing until then.
     */
    volatile boolean alive=true,ready;
    /**
     * Passed to every ContentResolver query, so dismissing the dialog can abort a query that is
     * still running.
     */
    CancellationSignal cancel=new CancellationSignal();
    final ArrayList<Row> rows=new ArrayList<>();
    /**
     * Per-category messages for a missing provider, a permission limit or the row cap; they are
     * appended to the end of the summary.
     */
    final ArrayList<String> notes=new ArrayList<>();
    StorageCenter(MainActivity x){activity=x;}
    /**
     * Gate for all scanning and rendering: it is false after dismissal, while motion is paused,
     * the lock is showing or the private world is active, when there are no tabs, or when the
     * current tab is incognito.
     */
    boolean normal(){return alive&&!activity.motionPaused&&!activity.lockShowing&&!activity.privateWorldActive&&!activity.tabs.isEmpty()&&!activity.tab().incognito;}
    void show(){
        // The dialog sits in a one-element array so the row lambdas can dismiss it; listHost is
        // the container that fill() clears and repopulates.
        if(!normal())return;final LinearLayout b=activity.mbody();Dialog[]d=new Dialog[1];d[0]=activity.mpage("Storage Center",b);final TextView status=activity.tv("Reading visible storage...",13,activity.cText());b.addView(status);final LinearLayout listHost=new LinearLayout(activity);listHost.setOrientation(LinearLayout.VERTICAL);b.addView(listHost);
        b.addView(activity.mrow("Largest visible files","Read-only; first100items",()->fill(listHost,false)));
        b.addView(activity.mrow("Oldest visible files","Provider modification date, not last used",()->fill(listHost,true)));
        b.addView(activity.mrow("Media duplicates / storage","Existing read-only SHA256 inspection in Media Player drawer",()->{d[0].dismiss();activity.showVideos();}));
        b.addView(activity.mrow("Offline files","Verify existing local completed downloads; no Reading List",()->OfflineCenter.show(activity)));
        b.addView(activity.mrow("Download manager","Active work and retained recovery excluded from cleanup",()->{d[0].dismiss();activity.showHub(0);}));
        b.addView(activity.mrow("Per-site data","Existing normal-profile inspector; clearing signs you out",()->{d[0].dismiss();SiteStorageSheet.show(activity,null,null);}));
        b.addView(activity.mrow("RABEX Vault","Authenticated manager only; excluded from normal inventory/cleanup",()->{d[0].dismiss();activity.t19().openVault();}));
        b.addView(activity.mrow("Legacy storage controls","Selected-file cleanup only; no automatic deletion",()->{d[0].dismiss();activity.tl().storageLegacy();}));
        // Removes the page from pageStack, then stops the worker by clearing alive and cancelling
        // any query still in flight.
        d[0].setOnDismissListener(x->{activity.pageStack.remove(d[0]);alive=false;cancel.cancel();});d[0].show();
        // Any exception lands in the catch below, including the IOException thrown when normal()
        // turns false. The failure text is posted only if the page is still normal.
        new Thread(()->{try{
            // PDFs come from the generic Files collection filtered by MIME type. The Downloads
            // collection is queried only on API 29 and later, so categories can overlap.
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,"Videos",null,null);query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,"Audio",null,null);query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"Images",null,null);query(MediaStore.Files.getContentUri("external"),"PDFs","mime_type=?",new String[]{"application/pdf"});if(Build.VERSION.SDK_INT>=29)query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,"Downloads",null,null);
            long cache=bytes(activity.getCacheDir(),0,new int[1]),ext=bytes(activity.getExternalCacheDir(),0,new int[1]);StringBuilder summary=new StringBuilder("Coverage: permitted/provider-visible files only, max10000rows per category; unknown sizes excluded. Categories overlap (PDF/video may also be Downloads), do not add category totals. No history/bookmark/private/Vault/recovery files scanned.\n");for(String kind:new String[]{"Downloads","Videos","Audio","PDFs","Images"}){long c=0,sum=0,unknown=0;for(Row x:rows)if(x.kind.equals(kind)){c++;if(x.size<0)unknown++;else sum=DataCycle.add(sum,x.size);}summary.append(kind).append(": ").append(c).append(" visible, ").append(DlEngine.size(sum)).append(", unknown-size ").append(unknown).append("\n");}summary.append("App cache/temp directories: ").append(DlEngine.size(DataCycle.add(cache,ext))).append(" (read-only, scan capped; may change)\n").append("Website data: use per-site inspector (not HTTP cache total).\n").append("Backups: external/picker/Drive coverage unknown, not scanned; no Drive access. Private Space/Vault: authenticated routes only, bytes not disclosed here. Retained downloads/working ledgers excluded, not disposable cache.\n").append("No bulk category delete or automatic clean. Inspect exact files in their owning manager.\n").append(TextUtils.join("\n",notes));String report=summary.toString();activity.ui.post(()->{if(normal()){ready=true;status.setText(report);fill(listHost,false);}});
        }catch(Exception e){activity.ui.post(()->{if(normal())status.setText("Storage scan stopped; nothing changed");});}},"storage-inspection").start();
    }
    /**
     * Sorted by size descending, so the cap keeps the largest files. The 10001st row adds the cap
     * note and returns with exactly 10000 kept. A null size becomes -1 (unknown) and a null date
     * becomes 0. A SecurityException only adds a note; other exceptions end the whole scan.
     */
    void query(Uri uri,String kind,String where,String[] args)throws Exception{if(!normal())throw new IOException();try(Cursor c=activity.getContentResolver().query(uri,new String[]{MediaStore.MediaColumns.DISPLAY_NAME,MediaStore.MediaColumns.SIZE,MediaStore.MediaColumns.DATE_MODIFIED},where,args,MediaStore.MediaColumns.SIZE+" DESC",cancel)){if(c==null){notes.add(kind+": provider unavailable");return;}int count=0;while(c.moveToNext()){if(!normal())throw new IOException();if(count++>=10000){notes.add(kind+":10000-row cap, partial");return;}String n=c.getString(0);rows.add(new Row(n==null?"Unnamed file":n,kind,c.isNull(1)?-1:c.getLong(1),c.isNull(2)?0:c.getLong(2)));}}catch(SecurityException e){notes.add(kind+": permission-limited/unavailable");}}
    // Depth- and count-capped size walk; paths whose canonical form differs (links) are skipped.
    long bytes(File root,int depth,int[] seen)throws IOException{if(!normal())throw new IOException();if(root==null||!root.exists()||depth>8||seen[0]++>=10000)return 0;if(depth==0)root=root.getCanonicalFile();if(!root.getCanonicalPath().equals(root.getAbsolutePath()))return 0;if(root.isFile())return root.length();long sum=0;File[]kids=root.listFiles();if(kids!=null)for(File x:kids)sum=DataCycle.add(sum,bytes(x,depth+1,seen));return sum;}
    /**
     * Works on a copy of rows. Oldest mode maps time 0 to Long.MAX_VALUE so undated rows sort
     * last; size mode sorts descending, which puts -1 unknowns last. DATE_MODIFIED is in seconds,
     * hence the multiplication by 1000 before formatting.
     */
    void fill(LinearLayout b,boolean oldest){if(!normal()||!ready)return;ArrayList<Row>v=new ArrayList<>(rows);Collections.sort(v,oldest?(x,y)->Long.compare(x.time==0?Long.MAX_VALUE:x.time,y.time==0?Long.MAX_VALUE:y.time):(x,y)->Long.compare(y.size,x.size));b.removeAllViews();int n=0;for(Row x:v){if(n++>=100)break;String text=x.name.length()>160?x.name.substring(0,160)+"...":x.name;b.addView(activity.tv(text+"\n"+x.kind+" | "+(x.size<0?"Unknown size":DlEngine.size(x.size))+" | modified "+(x.time<=0?"Unavailable":new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date(x.time*1000))),12,activity.cText()));}}
    /**
     * size is -1 when unknown; time is epoch seconds, or 0 when unavailable.
     */
    static final class Row{String name,kind;long size,time;Row(String a,String k,long s,long t){name=a;kind=k;size=s;time=t;}}
}
