/*
 * Lists completed, non-private download records and checks on request whether each stored URI is
 * still readable, without fetching anything. show builds a searchable dialog whose render runnable
 * rebuilds rows from DlEngine; tapping a row calls inspect, which probes the file or content URI
 * on a worker thread and shows the result in a popup. normal gates every entry point and is
 * checked again before UI updates, so nothing happens during private world, incognito, lock or
 * motion pause.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Date;
import java.util.Locale;

final class OfflineCenter {
    static boolean normal(MainActivity a){return !a.privateWorldActive&&!a.tab().incognito&&!a.lockShowing&&!a.motionPaused;}
    static void show(MainActivity a){if(!normal(a))return;LinearLayout b=a.mbody();android.app.Dialog d=a.mpage("Offline files",b);
        b.addView(a.tv("Existing completed normal downloads only. Completed metadata is not proof a file still exists. Local PDFs/media can work without internet; DRM, remote embeds and dynamic pages may not. No offline Reading List, website snapshot or automatic refresh/expiry/delete.",12,a.cSub()));
        EditText q=a.searchBox("Search saved download names");b.addView(q);LinearLayout list=new LinearLayout(a);list.setOrientation(1);
        // Substring match on the trimmed, lower-cased query, so an empty query keeps every record
        // that is non-private with status 3. The post-increment test stops after 200 rows. Rows
        // capture only the id, so inspect looks the record up again.
        Runnable render=()->{if(!normal(a))return;list.removeAllViews();String query=q.getText().toString().trim().toLowerCase(Locale.ROOT);int shown=0;for(DlCore.Item i:DlEngine.get(a).all()){if(i.priv||i.status!=3||!i.name.toLowerCase(Locale.ROOT).contains(query))continue;if(shown++>=200)break;long id=i.id;list.addView(a.mrow(i.name,"Recorded "+DlEngine.size(i.total)+" | completed "+(i.completedAt<=0?"Unavailable":new java.util.Date(i.completedAt))+" | tap to verify local availability",()->inspect(a,id)));}if(shown==0)list.addView(a.tv("No matching completed normal download records",12,a.cSub()));};
        // render runs once after show, and the refresh row reruns it with the current query.
        b.addView(a.mrow("Search / refresh records",null,render));b.addView(a.mrow("Download manager","Open/remove/update through owning manager only",()->{if(normal(a)){d.dismiss();a.showHub(0);}}));b.addView(a.mrow("Local media library","Provider-visible local files; no automatic network fetch",()->{if(normal(a)){d.dismiss();a.showVideos();}}));b.addView(list);d.show();render.run();}
    /**
     * Leaves quietly unless the record still exists, is non-private and has status 3.
     */
    static void inspect(MainActivity a,long id){if(!normal(a))return;DlCore.Item item=DlEngine.get(a).get(id);if(item==null||item.priv||item.status!=3)return;String u=item.finalUri;RabexToast.show(a,"Checking local access, not downloading",Toast.LENGTH_SHORT);
        // file URIs are checked with isFile and canRead; content URIs by opening a read
        // descriptor, showing a stat size of -1 as unknown; other schemes are reported unverified.
        // Any exception keeps the default unavailable message.
        new Thread(()->{String r="Unavailable: missing file or permission/provider access denied";try{Uri parsed=Uri.parse(u);if("file".equals(parsed.getScheme())){File f=new File(parsed.getPath());r=f.isFile()&&f.canRead()?"Readable local file, "+DlEngine.size(f.length()):"Missing or unreadable local file";}else if("content".equals(parsed.getScheme())){String s;try(ParcelFileDescriptor d=a.getContentResolver().openFileDescriptor(parsed,"r")){s=d==null?"Provider unavailable":"Local provider readable; size "+(d.getStatSize()<0?"unknown":DlEngine.size(d.getStatSize()));}r=s;}else r="Not verified: nonlocal URI, no network fetch made";}catch(Exception ignored){}
            // The popup appears only if normal still holds and the record is the same object with
            // the same finalUri, so a record removed or changed during the check shows nothing.
            final String result=r;a.ui.post(()->{DlCore.Item current=DlEngine.get(a).get(id);if(!normal(a)||current!=item||item.priv||!u.equals(item.finalUri))return;PlainPopupCard c=new PlainPopupCard(a,"Local availability",a.ab());c.row("file",item.name,null).row("archive","Local access",result).note("Readability does not prove content freshness or offline playback. No bytes fetched from a website.");c.builder.setPositiveButton("Close",null);c.show();});},"offline-local-check").start();}
}
