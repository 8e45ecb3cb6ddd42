/*
 * Builds the YouTube section of the media home screen inside MediaLibrary's content view: a
 * header, a status line, four action rows, any cached videos and a closing note. Each action row
 * goes through authorize, which runs the action only when consent holds and otherwise opens the
 * notice popup. load fetches from YouTubeCatalog on the worker thread and posts the result back to
 * the ui handler. The result is written into MediaLibrary fields (youtubeVideos, youtubeError,
 * youtubeLoaded, youtubeLoading), and youtubeEpoch lets a newer load make older results stale.
 * Because consent returns false here, load, play and the automatic first load stop early, and
 * every action row ends at the notice popup.
 */
package com.privonex.ucturbo;

import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

final class YouTubeHomeSection {
    static final boolean POLICY_APPROVED=false;
    static final String POLICY="YouTube privacy notice (draft)\n\n"
        +"This feature uses YouTube API Services. You agree to YouTube's Terms of Service. Your selected search and video ID are sent to the RABEX catalog server and YouTube/Google. The server fetches public video metadata. This app keeps a bounded in-memory metadata cache for up to 6 hours; it does not download video or audio. The visible official player may collect device/app identity (including package, signing certificate and device attestation), player interactions, IP/network data, cookies or similar device data, and serve third-party content/ads under Google's policies. No YouTube account sign-in or account data access is requested by this feature. No background play, separate audio or downloads.\n\n"
        +"YouTube Terms: https://www.youtube.com/t/terms\n"
        +"Google Privacy: http://www.google.com/policies/privacy\n\n"
        +"Catalog setup is not active yet. "
        +("privacy@contact.example".isEmpty()?"":"Privacy contact: privacy@contact.example. ")
        +"Chosen logging target is 3-day retention, but actual server query/IP logging, counter storage and platform settings still need verification. Infrastructure/provider network logging may apply. No claim of no IP logging. Server privacy details must be verified and approved before this notice can enable live use/public launch. You can decline; Audius/local media continue unchanged.";

    /**
     * Returns false whatever the library state, so authorize, load and play all stop here.
     */
    static boolean consent(MediaLibrary a){return false;}

    static void render(MediaLibrary a){
        TextView h=a.a.tv("Hindi / recent · YouTube", 18, 0xFF17233D);
        h.setPadding(a.a.dp(4),a.a.dp(16),a.a.dp(4),a.a.dp(8));
        YouTubeCatalog.configured();ComingSoonTag.append(h);
        a.content.addView(h);
        // The status text depends only on whether the catalog is configured, not on consent or on
        // whether a load has run.
        a.content.addView(a.a.tv(YouTubeCatalog.configured()
            ?"Recent Hindi music results · visible YouTube player"
            :"Coming Soon · catalog server setup pending. No fixed songs are presented as latest.",12,0xFF566778));
        a.content.addView(OnlineMediaHome.row(a.a,"YouTube terms and privacy",()->notice(a,null)));
        a.content.addView(OnlineMediaHome.row(a.a,"Search YouTube",()->authorize(a,()->search(a))));
        a.content.addView(OnlineMediaHome.row(a.a,"Refresh recent Hindi music",()->authorize(a,()->load(a,"",true))));
        a.content.addView(OnlineMediaHome.row(a.a,"Open a YouTube video link",()->authorize(a,()->link(a))));
        // The first load is posted to the ui handler so it runs after this render finishes. The
        // youtubeLoaded and youtubeLoading checks keep later renders from starting the load again.
        if(consent(a)&&YouTubeCatalog.configured()&&!a.youtubeLoaded&&!a.youtubeLoading) a.ui.post(()->load(a,"",false));
        if(a.youtubeLoading) a.content.addView(a.a.tv("Loading YouTube…",12,0xFF566778));
        // Shows errors that load stored, including the not-configured message it sets before
        // re-rendering.
        if(!a.youtubeError.isEmpty()) a.content.addView(a.a.tv(a.youtubeError,12,0xFF566778));
        for(YouTubeCatalog.Video v:a.youtubeVideos){
            // Each row captures its own video, so a tap plays that video's id. The text takes
            // three lines and is capped at four with an ellipsis.
            TextView r=OnlineMediaHome.row(a.a,v.title+"\n"+v.channel+" · YouTube\nPublished: "+v.published,()->play(a,v.id));
            r.setMaxLines(4);r.setEllipsize(TextUtils.TruncateAt.END);a.content.addView(r);
        }
        a.content.addView(a.a.tv("YouTube opens in its own visible official player. Listen, RABEX queue and Download do not apply to YouTube.",11,0xFF566778));
    }

    static boolean valid(MediaLibrary a,int epoch){
        // A result is applied only while the screen is still live, in home mode, not paused or
        // locked, and epoch still equals youtubeEpoch. Any later load bumps youtubeEpoch, so an
        // older task fails this check.
        return a.alive&&a.normal()&&!a.a.motionPaused&&!a.a.lockShowing&&!a.a.isDestroyed()&&a.homeMode&&epoch==a.youtubeEpoch;}
    /**
     * Does nothing when the library is not alive, not in normal mode, or while the lock screen
     * shows. Otherwise it runs after only with consent; the notice it shows instead never runs
     * after.
     */
    static void authorize(MediaLibrary a,Runnable after){if(!a.alive||!a.normal()||a.a.lockShowing)return;if(consent(a)){after.run();}else notice(a,after);}

    /**
     * The after argument is not used, and the Done button only closes the card.
     */
    static void notice(MediaLibrary a,Runnable after){
        if(!a.alive||!a.normal())return;
        PlainPopupCard card=new PlainPopupCard(a.a,"YouTube Coming Soon",a.newChildBuilder());
        card.row("info","Coming Soon","The visible official YouTube player is not active yet.")
            .note("Secure catalog setup and the final privacy notice need verification and owner review. No searches or video IDs are sent by this section. Audius and local media remain available.");
        card.builder.setPositiveButton("Done",null);card.show();
    }

    static void load(MediaLibrary a,String query,boolean recent){
        // The youtubeLoading check allows one load at a time; a second request while one is
        // pending is dropped, not queued.
        if(!a.alive||!a.normal()||!consent(a)||a.youtubeLoading||!a.homeMode||a.a.motionPaused)return;
        if(!YouTubeCatalog.configured()){a.youtubeError="Coming Soon: secure YouTube catalog server is not configured.";a.render();return;}
        // Bumping the epoch before scheduling makes this task the current one and marks any
        // earlier pending task stale. Clearing the error hides the old message once the result is
        // shown.
        int epoch=++a.youtubeEpoch;a.youtubeLoading=true;a.youtubeError="";
        // The result starts empty with the unavailable message as the error. Both are replaced
        // only when list returns without throwing.
        a.worker.execute(()->{List<YouTubeCatalog.Video>result=new ArrayList<>();String error="YouTube catalog unavailable or quota reached. Retry later.";
            // Throwing when the state is already invalid skips the catalog call, and the catch
            // keeps the defaults.
            try{if(!valid(a,epoch))throw new InterruptedException();result=YouTubeCatalog.list(query,recent);error="";}catch(Exception ignored){}
            // A stale epoch returns without touching youtubeLoading, because a newer load owns
            // that flag. For the current epoch the flag is cleared even if the screen has become
            // invalid, so a later render can load again. Videos and error are replaced only when
            // it is still valid.
            final List<YouTubeCatalog.Video>r=result;final String err=error;a.ui.post(()->{if(!a.alive||epoch!=a.youtubeEpoch)return;a.youtubeLoading=false;if(!valid(a,epoch))return;a.youtubeLoaded=true;a.youtubeVideos.clear();a.youtubeVideos.addAll(r);a.youtubeError=err;a.render();});});
    }

    static void search(MediaLibrary a){
        // The 160-character length filter caps the query before it reaches load.
        EditText q=a.a.searchBox("Search YouTube videos");q.setSingleLine(true);q.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
        // The trimmed text goes to load with recent set to true, the same as the refresh row, so
        // an empty query behaves like a refresh.
        a.newChildBuilder().setTitle("Search YouTube").setView(q).setPositiveButton("Search",(d,w)->load(a,q.getText().toString().trim(),true)).setNegativeButton("Cancel",null).show();
    }
    static void link(MediaLibrary a){
        EditText q=a.a.searchBox("YouTube video link");q.setSingleLine(true);
        // An unparseable link shows a short toast and the dialog closes. A parsed id goes through
        // play's own checks.
        a.newChildBuilder().setTitle("Open YouTube video").setMessage("Only after the server verifies public, embeddable and not made-for-kids status. No extraction or download.").setView(q).setPositiveButton("Open",(d,w)->{String id=id(q.getText().toString());if(id==null)RabexToast.show(a.a,"Enter a YouTube video link",Toast.LENGTH_SHORT);else play(a,id);}).setNegativeButton("Cancel",null).show();
    }
    static String id(String raw){try{Uri u=Uri.parse(raw.trim());String h=u.getHost();if(!"https".equals(u.getScheme())||h==null)return null;String id;if(h.equals("youtu.be"))id=u.getLastPathSegment();else if((h.equals("www.youtube.com")||h.equals("youtube.com")||h.equals("m.youtube.com"))&&"/watch".equals(u.getPath()))id=u.getQueryParameter("v");else return null;return id!=null&&id.matches("[A-Za-z0-9_-]{11}")?id:null;}catch(Exception e){return null;}}

    static void play(MediaLibrary a,String id){
        if(!a.alive||!a.normal()||!consent(a)||a.a.lockShowing)return;
        // Without a configured catalog this shows a long toast and never starts the player.
        if(!YouTubeCatalog.configured()){Toast.makeText(a.a,"Coming Soon: video status cannot be verified until catalog setup is ready.",Toast.LENGTH_LONG).show();return;}
        // The id reaches YouTubeEmbedActivity as the videoId extra.
        a.a.startActivity(new Intent(a.a,YouTubeEmbedActivity.class).putExtra("videoId",id));
    }
}
