/*
 * Builds a read-only health dialog in which each check adds one row holding a name, a Healthy,
 * Attention or Problem label, and a detail message. Only memory, storage, WebView, saved JSON,
 * downloads, network and notifications are actually measured. The other rows are fixed at
 * Attention and say why nothing is probed. The dialog and every action opened from it are gated by
 * normal, which refuses while a private world, an incognito tab, the lock screen or a motion pause
 * is active. Developer builds add rows for maintenance, the Test Lab and diagnostics.
 */
package com.privonex.ucturbo;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.StatFs;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.Date;

import org.json.JSONArray;

final class HealthCenter {
/**
 * True only when none of the four MainActivity states is set.
 */
static boolean normal(MainActivity a){return !a.privateWorldActive&&!a.tab().incognito&&!a.lockShowing&&!a.motionPaused;}
/**
 * Status and message are joined with " | " into the row subtitle. The third argument is null here,
 * while the action rows below pass a click lambda.
 */
static void row(MainActivity a,LinearLayout b,String n,String s,String m){b.addView(a.mrow(n,s+" | "+m,null));}
static void show(MainActivity a){if(!normal(a))return;LinearLayout b=a.mbody();Dialog d=a.mpage("RABEX HEALTH",b);
b.addView(a.tv("Read-only snapshot "+new Date()+". Healthy means this specific check only; Attention means unknown or needs review. No overall score, no automatic cleanup or repair. Reopen to refresh.",12,a.cSub()));
row(a,b,"Performance samples","Measured / limited",PerformanceSamples.report());
ActivityManager am=(ActivityManager)a.getSystemService(Context.ACTIVITY_SERVICE);ActivityManager.MemoryInfo mi=new ActivityManager.MemoryInfo();am.getMemoryInfo(mi);
row(a,b,"Memory",mi.lowMemory?"Attention":"Healthy",DlEngine.size(mi.availMem)+" available system RAM | lowMemory="+mi.lowMemory);
// The threshold is 100 × 1048576 bytes (100 MiB), so 80 MiB free shows Attention. Any StatFs
// failure still produces a row, marked Attention and Unavailable.
try{StatFs s=new StatFs(a.getFilesDir().getPath());row(a,b,"Storage",s.getAvailableBytes()<100*1048576L?"Attention":"Healthy",DlEngine.size(s.getAvailableBytes())+" available app-files volume");}catch(Exception e){row(a,b,"Storage","Attention","Unavailable");}
// Throwable is caught because WebView.getCurrentWebViewPackage exists only from Android 8.0 (API
// 26); on older systems the call fails and the row says the provider was not queried.
try{PackageInfo pi=WebView.getCurrentWebViewPackage();row(a,b,"WebView",pi==null?"Problem":"Healthy",pi==null?"No current provider":"Provider "+pi.packageName+" "+pi.versionName);}catch(Throwable t){row(a,b,"WebView","Attention","Provider not queried on this Android");}
row(a,b,"Renderer","Attention","No live renderer heartbeat; recorded events "+a.sp.getInt("ev_render",0)+" (not current failure proof)");
// For each of six preference keys, the stored value is stringified and parsed as a JSONArray. An
// absent key counts as readable, and each parse failure adds one to damaged.
int damaged=0;for(String k:new String[]{"bookmarks","history","tabs","ws2Sessions","research","notes"})try{Object v=a.sp.getAll().get(k);if(v!=null)new JSONArray(String.valueOf(v));}catch(Exception e){damaged++;}
row(a,b,"Saved JSON collections",damaged==0?"Healthy":"Problem",damaged+" unreadable of six sampled collections; structural parse only");
row(a,b,"Database","Attention","Knowledge index version 2; integrity/migration not run by this snapshot");
// Private download items are skipped. Items with status 4 are counted as failed, matching the row
// text.
int running=0,failed=0;for(DlCore.Item i:DlEngine.get(a).all())if(!i.priv){if(i.running)running++;if(i.status==4)failed++;}
row(a,b,"Downloads",failed>0?"Attention":"Healthy",running+" normal active, "+failed+" normal failed records, not file integrity");
row(a,b,"Player","Attention","Playback/decoder health not probed; use current player, not a fake status");
row(a,b,"Network",a.online()?"Healthy":"Attention",a.online()?"Android reports connected; no internet throughput probe":"No reported connection");
NotificationManager nm=(NotificationManager)a.getSystemService(Context.NOTIFICATION_SERVICE);row(a,b,"Notifications",nm.areNotificationsEnabled()?"Healthy":"Attention",nm.areNotificationsEnabled()?"App notifications enabled; channels may differ":"App notifications blocked");
row(a,b,"Permissions","Attention","Per-origin and Android grants differ; inspect existing permission audit");
row(a,b,"Backup","Attention","No verified recent encrypted backup receipt from this snapshot; no Drive scan");
row(a,b,"Vault","Attention","Authenticated manager only, not opened/scanned here");
row(a,b,"Tests","Attention","No native acceptance pass attested; source compile is not a phone test");
// Each action re-checks normal at tap time, because the dialog can stay open while the private,
// incognito or lock state changes.
b.addView(a.mrow("Storage inspection","No automatic deletion",()->{if(normal(a))new StorageCenter(a).show();}));
b.addView(a.mrow("Notification settings",null,()->{if(normal(a))NotificationCenter.show(a);}));
b.addView(a.mrow("Permission audit",null,()->{if(normal(a))a.t21().permAudit();}));
if(a.developerBuild()){
b.addView(a.mrow("Maintenance / repair","Separate exact preview and confirmation required",()->{if(normal(a))a.t22().maintenance();}));
// The Test Lab needs a confirmation popup, and its Run button checks normal once more before
// launching.
b.addView(a.mrow("Run existing Test Lab","Explicit test may load network pages and use data",()->{if(!normal(a))return;PlainPopupCard.present(a,a.ab(),"Run existing Browser Test Lab?","Tests may contact external servers and use data. No repair is run by this action.").setPositiveButton("Run",(x,y)->{if(normal(a))a.t22().lab();}).setNegativeButton("Cancel",null).show();}));
b.addView(a.mrow("Open diagnostics",null,()->{if(normal(a))a.t9().diagnostics();}));}
d.show();}}
