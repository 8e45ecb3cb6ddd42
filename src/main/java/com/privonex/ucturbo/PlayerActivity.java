/*
 * Runs media playback on one ExoPlayer that the whole process shares, plus a hand-built control
 * overlay with gestures and dialogs. The static held* fields mirror the request behind the shared
 * engine, so a later screen or the notification can find it, and front marks the screen that
 * currently drives it. open() reads a request and builds a fingerprint of it; it then either
 * reattaches the held engine or releases it and builds a new one, and finally refreshes every
 * piece of UI state from the engine. After that, Player.Listener callbacks and a 500 ms tick keep
 * the overlay, the resume history and the sleep timer up to date. On destroy the engine is either
 * kept held for background play or released.
 */
package com.privonex.ucturbo;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen ExoPlayer screen. The process keeps one engine: it is `held` from creation, stays
 * with PlayService for background play after the screen closes, and is adopted again by a screen
 * whose request has the same PlaybackSourceIdentity fingerprint.
 */
public class PlayerActivity extends Activity implements Player.Listener {
  /**
   * held is the engine shared across screens; heldPrivate records whether its request was private,
   * and front is the screen currently attached to it, read by notificationEngine and forgetEngine.
   */
  static ExoPlayer held; static boolean heldPrivate; static PlayerActivity front;
  /**
   * Mirrors of the held engine's request. syncHeld writes them (itemChanged also updates
   * heldTitle) and clearHeld empties them. open compares heldFingerprint against a new request to
   * decide whether to adopt the engine.
   */
  static String heldTitle="",heldUa="",heldReferer="",heldSourceToken="",heldFingerprint=""; static String[] heldUris,heldNames;
  /**
   * Shared by every screen; forgetEngine releases its state for an engine before that engine is
   * released, and boostDlg and applyBoost consult it before turning on the loudness boost.
   */
  static final PlayerOptionalEffects optionalEffects=new PlayerOptionalEffects();
  /**
   * Request code for the subtitle file picker; onActivityResult matches it to route the chosen
   * file to loadSubs.
   */
  static final int SUBTITLE_PICK=4732;
  /**
   * The aspect field indexes ASPECTS and fit reads the same numbers: 0 fit, 1 fill, 2 stretch, 3
   * 16:9, 4 4:3. REPEATS is indexed by Media3's repeat mode constants 0 off, 1 one, 2 all.
   */
  static final String[] ASPECTS={"Fit","Fill","Stretch","16:9","4:3"},REPEATS={"Repeat off","Repeat one","Repeat all"};
  /**
   * SUB_COLORS is indexed by the subCol preference (0..3). SUB_SIZES is the cycle the "Text size"
   * row steps through, wrapping from the largest back to the smallest.
   */
  static final int[] SUB_COLORS={0xFFFFFFFF,0xFFFFEB3B,0xFF80DEEA,0xFFA5D6A7},SUB_SIZES={14,16,18,22,26};

  /**
   * player is null whenever this screen has detached or dropped its engine, and most methods
   * return early in that case. uris and names are parallel arrays of the same length; ua, referer
   * and mediaSourceToken come from the request and feed the fingerprint.
   */
  ExoPlayer player; String[] uris=new String[0],names=new String[0]; String ua="",referer="",mediaSourceToken="";
  /**
   * locked hides every control but the unlock button; progressActive gates the tick loop; ready
   * turns true at the first STATE_READY of a newly built engine; modeSet means applyMode has
   * already applied the current watch or listen choice.
   */
  boolean privateSource,audioMode,locked,progressActive,controlsShown=true,ready,modeSet;
  /**
   * boost belongs to the audio session boostSession of engine boostOwner; applyBoost rebuilds it
   * when either one changes. boostDb is the target gain in dB, 0 meaning off.
   */
  LoudnessEnhancer boost; ExoPlayer boostOwner; int boostSession; float boostDb;
  /**
   * A nonzero openMenus keeps the controls from auto-hiding. drag is the axis of the current
   * swipe: 0 none yet, 1 seek, 2 volume, 3 brightness, -1 rejected for the rest of the gesture.
   * fast holds the speed from before a long-press 2x, and 0 means no 2x is active. seekTarget is
   * -1 while no seek is pending. ticks counts tick runs.
   */
  int openMenus,aspect,drag,ticks; float historyFraction,fast; long seekTarget=-1,dragPos; int dragVol; float dragBri;
  /**
   * All delayed UI work posts to this main-thread handler, so detach, forgetEngine and onDestroy
   * can cancel all of it at once with removeCallbacksAndMessages(null).
   */
  final Handler h=new Handler(Looper.getMainLooper());
  /** Hides the controls unless a dialog of this screen is open. */
  final Runnable hide=()->{ if(openMenus==0)controls(false); };
  /**
   * Hides the centred flash message; flash() posts it 900 ms after each message.
   */
  final Runnable unflash=()->{ if(this.flash!=null)this.flash.setVisibility(View.GONE); };
  /**
   * Reposts itself every 500 ms and stops once progressActive is false or the engine is gone.
   * onStart starts the loop and onStop ends it.
   */
  final Runnable tick=new Runnable(){ public void run(){ if(!progressActive||player==null)return; update(); h.postDelayed(this,500); } };
  /** Private dialogs are held weakly and dismissed when the private screen stops. */
  final Set<AlertDialog> privateDialogs=Collections.newSetFromMap(new WeakHashMap<>());
  /**
   * mode tracks whether the current item has video and audio and which of the two the user chose.
   * icons and texts collect every overlay element that applyMode recolours.
   */
  final PlayerMediaMode mode=new PlayerMediaMode(); final ArrayList<IconView> icons=new ArrayList<>(); final ArrayList<TextView> texts=new ArrayList<>();
  /**
   * subs holds cues from a loaded subtitle file and takes priority over embedded cues; subOffset,
   * in ms, is added to the position when looking them up. cueText keeps the latest embedded cue
   * text so it can be shown again when the file cues are dropped.
   */
  SharedPreferences sp; List<SubParser.Cue> subs; long subOffset; String cueText;
  /**
   * Views are built once by ui(), and a null root tells open() the screen has not built them yet.
   * bottomLp is kept so applyMode can move the bottom bar above the sheets.
   */
  FrameLayout root,video,controls; SurfaceView surface; LinearLayout top,bottom,audioPanel; FrameLayout.LayoutParams bottomLp;
  /**
   * dl is shown only while a page download token is available; lockBtn is the only control visible
   * while the screen is locked.
   */
  TextView title,pos,dur,speed,sub,flash,audioTitle,audioArtist,audioCredit; ImageView art; IconView dl,repeat,shuffle,listen,lockBtn;
  /**
   * marquee is the running title scroll animation; titleMarqueeFrame ignores and cancels any
   * animator that is no longer this one. queue is the last queue view opened, refreshed by update
   * while it is on screen.
   */
  PlayerIconView play; MiniSeekBar seek; ProgressBar busy; ValueAnimator marquee; MediaQueueView queue;
  /**
   * At most one of history and library exists at a time: applyMode adds the library sheet in
   * listen mode and the history sheet in watch mode.
   */
  PlayerHistorySheet history; PlayerLibrarySheet library; GestureDetector gestures;

  /**
   * Callbacks the library sheet uses to reach this screen's engine.
   */
  final PlayerLibrarySheet.Owner libraryOwner=new PlayerLibrarySheet.Owner(){
    public boolean privateMedia(){ return privateSource; }
    // Picks from the library are ignored for private playback or while controls are locked;
    // otherwise the queue is replaced with the single picked item.
    public void play(Uri uri,String t){ if(!privateSource&&!locked)replace(new String[]{uri.toString()},new String[]{t==null?"Media":t},0); }
    public void playlist(){ addToPlaylist(); }
    public void toggle(){ PlayerActivity.this.toggle(); }
    // Seeks only when the current item is seekable, with the target clamped against the duration
    // by PlayerPositionState.clampSeek.
    public void seek(long ms){ if(player!=null&&player.isCurrentMediaItemSeekable())player.seekTo(PlayerPositionState.clampSeek(ms,player.getDuration())); } };

  /** A file name shown without its media extension; blank names read "Media". */
  static String displayName(String n){ if(n==null)return "Media"; String s=n.trim(); int dot=s.lastIndexOf('.');
    // Only the last dot counts, and a leading dot does not (dot>0), so ".mp4" stays as it is. For
    // example, " Song.Name.MP3 " is trimmed, "MP3" is lower-cased to match, and the result is
    // "Song.Name"; "notes.txt" is left unchanged.
    if(dot>0&&s.substring(dot+1).toLowerCase(Locale.ROOT).matches("mp4|m4v|mkv|webm|mov|avi|3gp|ts|mpg|mpeg|wmv|flv|mp3|m4a|aac|flac|wav|ogg|oga|opus|wma|amr"))s=s.substring(0,dot).trim();
    // Empty after trimming or after removing the extension, as with "  " or " .mp3" trimmed to
    // ".mp3" (kept, since dot is 0), falls back to "Media" only when nothing is left.
    return s.isEmpty()?"Media":s; }
  /** The engine the notification drives: the front screen's, else the held one. */
  static ExoPlayer notificationEngine(){ PlayerActivity f=front; return f!=null&&f.player!=null?f.player:held; }
  /** Drops everything tied to an engine that is about to be released; a screen using it saves and closes. */
  static void forgetEngine(ExoPlayer p){ if(p==null)return; PlayerAudioEffects.release(p); optionalEffects.release(p);
    // With no screen in front, only the effects were tied to the engine and there is nothing more
    // to clean up.
    PlayerActivity f=front; if(f==null)return;
    // The front screen still driving p saves its resume point, unhooks, stops its tick and any
    // posted work and finishes, so it never calls into the released engine. A screen that only
    // owns a boost on p releases just that.
    if(f.player==p){ f.saveHist(); p.removeListener(f); f.player=null; f.progressActive=false; f.h.removeCallbacksAndMessages(null); f.releaseBoost(); f.finish(); }
    else if(f.boostOwner==p)f.releaseBoost(); }
  /**
   * Called right after the held engine is released, so no mirror still describes a dead engine and
   * the next open cannot match its fingerprint.
   */
  static void clearHeld(){ held=null; heldPrivate=false; heldTitle=""; heldFingerprint=""; heldUris=null; heldNames=null; heldUa=""; heldReferer=""; heldSourceToken=""; }
  static String nz(String s){ return s==null?"":s; }
  /**
   * Bounds v to lo..hi; for example clamp(7,0,4) is 4 and clamp(-2,0,4) is 0. Used for preference
   * indices and request indices.
   */
  static int clamp(int v,int lo,int hi){ return Math.max(lo,Math.min(hi,v)); }

  /**
   * Converts dp to pixels with the display density; at density 2.75, dp(16) is 44.
   */
  int dp(float v){ return Math.round(v*getResources().getDisplayMetrics().density); }
  TextView tv(String s,float size,int color){ TextView t=new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(color); return t; }
  /**
   * Audio mode draws on a glass surface and uses the theme text colour; video mode draws white
   * over the dark gradients.
   */
  int ink(){ return audioMode?MediaGlass.text(this):0xFFFFFFFF; }
  /**
   * Each gesture needs both the master "gestures" switch and its own key, and both default to on.
   */
  boolean gesture(String key){ return sp.getBoolean("gestures",true)&&sp.getBoolean(key,true); }
  /**
   * Every dialog of this screen goes through RabexFooter's builder with the player dialog style.
   */
  AlertDialog.Builder dlg(){ return RabexFooter.builder(this,R.style.RabexPlayerDialog); }
  void toast(String s){ RabexToast.show(this,s,Toast.LENGTH_SHORT); }

  /**
   * The "uct" preferences hold every player setting read below, including plSafe, which sends the
   * request to the basic player.
   */
  @Override protected void onCreate(Bundle b){ super.onCreate(b); Crash.install(this); sp=getSharedPreferences("uct",0);
    // Basic player mode hands the request over unchanged.
    if(sp.getBoolean("plSafe",false)){ startActivity(new Intent(getIntent()).setClass(this,BasicPlayerActivity.class)); finish(); return; }
    // Same path as a new request arriving at a running screen.
    open(getIntent()); }
  /**
   * setIntent keeps getIntent() current, because handoff reads the request index from it.
   */
  @Override protected void onNewIntent(Intent in){ super.onNewIntent(in); setIntent(in); open(in); }

  /** Reads a request (see playMedia's extras), adopts the held engine for the same payload or starts a new one. */
  void open(Intent in){
    // The request extras: uris and names arrays, or a single data Uri, plus index, ua, referer,
    // mediaSourceToken, privateSource, notificationReturn and tool.
    String[] u=in.getStringArrayExtra("uris"),n=in.getStringArrayExtra("names"); Uri data=in.getData();
    // A bare data Uri becomes a one-item queue.
    if((u==null||u.length==0)&&data!=null)u=new String[]{data.toString()};
    // An empty request keeps a screen that is already playing; a screen with no engine closes.
    if(u==null||u.length==0){ toast("Nothing to play"); if(player==null)finish(); return; }
    String[] nm=new String[u.length];
    // A missing or null name falls back to the last path segment, then to "Media". A uri ending in
    // /clips/b.mp4 with no names array is named "b.mp4".
    for(int i=0;i<u.length;i++){ String last=Uri.parse(u[i]).getLastPathSegment(); nm[i]=n!=null&&i<n.length&&n[i]!=null?n[i]:last!=null?last:"Media"; }
    // An index outside the queue is pulled into range: index 5 on three items becomes 2, and -1
    // becomes 0.
    int index=clamp(in.getIntExtra("index",0),0,u.length-1);
    String newUa=nz(in.getStringExtra("ua")),newRef=nz(in.getStringExtra("referer")),token=nz(in.getStringExtra("mediaSourceToken"));
    // The fingerprint covers the queue, the names, the index, the agent, the referer and the
    // token, so a difference in any of them gives a new engine.
    String fp=PlaybackSourceIdentity.fingerprint(u,nm,index,newUa,newRef,token);
    // Adoption needs a held engine and a matching fingerprint; the engine's state itself is not
    // checked.
    boolean adopt=held!=null&&PlaybackSourceIdentity.same(heldFingerprint,fp);
    // PlaybackPrivacy.resolve merges the request's flag, this screen's current flag and, when
    // adopting, the held engine's flag.
    privateSource=PlaybackPrivacy.resolve(in.getBooleanExtra("privateSource",false),privateSource,adopt&&heldPrivate);
    // The view tree is built once per screen, before any engine is attached to the surface.
    if(root==null)ui();
    // Private playback secures both the window and the video surface and tells Crash about it;
    // otherwise the public screenshot policy applies.
    if(privateSource){ MainActivity.secureWindow(getWindow()); surface.setSecure(true); Crash.privatePlayback(this); } else ScreenshotPolicy.publicWindow(getWindow());
    // Only one screen may listen to the engine: the previous front screen lets go without
    // releasing it and finishes.
    PlayerActivity old=front; front=this; if(old!=null&&old!=this)old.detach();
    // Set before the engine branch, because engine(), resumeAt, syncHeld and handoff all read
    // these fields.
    uris=u; names=nm; ua=newUa; referer=newRef; mediaSourceToken=token;
    if(adopt){
      // Reattach only if this screen does not already drive the held engine, as when the same
      // request arrives again through onNewIntent.
      if(player!=held){ player=held; player.addListener(this); player.setVideoSurfaceView(surface); }
      // Returning from the notification keeps the current item. Otherwise the current item's
      // position is saved before jumping to the requested item at its own resume point.
      if(!in.getBooleanExtra("notificationReturn",false)&&index!=player.getCurrentMediaItemIndex()){ saveHist(); player.seekTo(index,resumeAt(u[index])); }
    } else {
      // drop releases this screen's own engine; any engine still held by another screen is then
      // released and its mirrors cleared, so at most one engine exists.
      drop(); if(held!=null){ ExoPlayer p=held; forgetEngine(p); p.release(); clearHeld(); }
      // Until tracks are known, audioGuess seeds the mode from the uri. modeSet and ready are
      // reset so applyMode runs again and the first STATE_READY clears plOpening.
      boolean guess=audioGuess(u[index]); mode.tracks(!guess,guess); modeSet=false; ready=false;
      // Stays true until the engine is ready, fails or the screen ends, so a crash while opening is visible at the next start.
      sp.edit().putBoolean("plOpening",true).commit();
      // The first item starts at its saved resume point (0 when there is none).
      try{ player=engine(); player.setMediaItems(items(u,nm),index,resumeAt(u[index])); player.prepare(); player.play(); }
      catch(RuntimeException e){ if(!privateSource)Crash.record(this,"player-start",e); handoff(); return; }
    }
    // From here the engine is the held one, and syncHeld rewrites every mirror for the new
    // request. Subtitles from a previous item are cleared; aspect and boost come from preferences,
    // with aspect bounded to the five ASPECTS.
    held=player; syncHeld(); subs=null; cueText=null; setSub(null); aspect=clamp(sp.getInt("plAspect",0),0,4); boostDb=sp.getFloat("plBoost",0f);
    // Refreshes the UI from the engine's current state as the callbacks would; with no tracks
    // known yet, onTracksChanged only applies the mode if it has not been set.
    onTracksChanged(player.getCurrentTracks()); itemChanged(); playIcon(); states(); applyBoost(); fit(); kick();
    // An adopted engine that is already playing gets its background service started again.
    if(player.isPlaying())service();
    // Posted so the requested tool dialog opens after the screen has finished its current work.
    String tool=in.getStringExtra("tool"); if(tool!=null)h.post(()->tool(tool)); }

  /**
   * A Referer header is sent only when the request carried one.
   */
  ExoPlayer engine(){ HashMap<String,String> hs=new HashMap<>(); if(!referer.isEmpty())hs.put("Referer",referer);
    // Local schemes go to the default sources; http(s) goes through PlayerHttpSource with the page's agent and referer.
    DefaultDataSource.Factory ds=new DefaultDataSource.Factory(this,new PlayerHttpSource.Factory(privateSource,ua,hs));
    // Media3 handles audio focus (the true flag), pauses when headphones are unplugged and holds a
    // network wake lock during playback.
    ExoPlayer p=new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(ds))
        .setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),true)
        .setHandleAudioBecomingNoisy(true).setWakeMode(C.WAKE_MODE_NETWORK).build();
    // Restores the saved repeat mode (0..2), shuffle and speed; the speed is bounded to 0.25..4.
    p.addListener(this); p.setVideoSurfaceView(surface); p.setRepeatMode(clamp(sp.getInt("plRepeat",0),0,2));
    p.setShuffleModeEnabled(sp.getBoolean("plShuffle",false)); p.setPlaybackSpeed(Math.max(.25f,Math.min(4f,sp.getFloat("plSpeed",1f)))); return p; }
  /**
   * Each item's media id is its uri, which is also the key saveHist and resumeAt use in the
   * history.
   */
  static List<MediaItem> items(String[] u,String[] n){ ArrayList<MediaItem> out=new ArrayList<>();
    for(int i=0;i<u.length;i++)out.add(new MediaItem.Builder().setUri(u[i]).setMediaId(u[i]).setMediaMetadata(MediaLibrary.metadataFor(u[i],n[i])).build());
    return out; }
  /** Replaces the queue in the same engine (library picks). */
  void replace(String[] u,String[] n,int index){ if(player==null)return; saveHist(); uris=u; names=n; ua=""; referer=""; mediaSourceToken="";
    // resumeAt(u[index]) starts the new item at its saved point; syncHeld then refingerprints the
    // held engine for the new queue.
    player.setMediaItems(items(u,n),index,resumeAt(u[index])); player.prepare(); player.play(); syncHeld(); itemChanged(); }
  /** Saved resume point for a key, when resuming is on and the source is not private. */
  long resumeAt(String key){ if(privateSource||!sp.getBoolean("plResume",true))return 0; JSONObject o=new PlayHist(this).find(key); if(o==null)return 0;
    // PlayerPositionState.save decides whether a stored position is worth resuming; if not, the
    // item starts from 0. The flash is posted so it shows after the current work.
    long p=o.optLong("pos"),d=o.optLong("dur"); if(!PlayerPositionState.save(p,d))return 0; h.post(()->flash("Resumed at "+PlayHist.time(p))); return p; }
  /**
   * Only the screen whose engine is the held one may rewrite the mirrors.
   */
  void syncHeld(){ if(player==null||held!=player)return; heldPrivate=privateSource; heldUris=uris; heldNames=names; heldUa=ua; heldReferer=referer; heldSourceToken=mediaSourceToken;
    // Uses the engine's current item index rather than the request's index, so a later request
    // aimed at the item now playing adopts this engine.
    heldFingerprint=PlaybackSourceIdentity.fingerprint(uris,names,player.getCurrentMediaItemIndex(),ua,referer,mediaSourceToken); heldTitle=title(); }
  /** Rebuilds uris/names from the engine after the queue changed. */
  void syncLists(){ int c=player.getMediaItemCount(); String[] u=new String[c],n=new String[c];
    for(int i=0;i<c;i++){ MediaItem m=player.getMediaItemAt(i); u[i]=m.localConfiguration!=null?m.localConfiguration.uri.toString():m.mediaId; n[i]=m.mediaMetadata.title!=null?m.mediaMetadata.title.toString():u[i]; }
    // Keeps the held fingerprint in step with the edited queue.
    uris=u; names=n; syncHeld(); }
  /** Lets go of the engine without releasing it, for the screen that takes over. */
  void detach(){ saveHist(); if(player!=null){ player.removeListener(this); player.clearVideoSurfaceView(surface); } player=null; progressActive=false;
    // Cancels the tick and every posted runnable, so nothing touches the engine after this screen
    // lets go of it.
    h.removeCallbacksAndMessages(null); releaseBoost(); finish(); }
  /** Releases this screen's engine and its held state. */
  void drop(){ if(player==null)return; ExoPlayer p=player; saveHist(); p.removeListener(this); p.clearVideoSurfaceView(surface); player=null; releaseBoost();
    // The mirrors are cleared only when the engine released was the held one; stopping PlayService
    // ends the notification for it.
    forgetEngine(p); p.release(); if(held==p)clearHeld(); stopService(new Intent(this,PlayService.class)); }
  /** BasicPlayerActivity takes over the current queue. */
  void handoff(){ int idx=player!=null?player.getCurrentMediaItemIndex():clamp(getIntent().getIntExtra("index",0),0,Math.max(0,uris.length-1)); drop();
    // The opening flag is cleared because the basic player now owns the attempt.
    sp.edit().putBoolean("plOpening",false).apply();
    // The read-permission flag passes access to content uris on to the basic player; the source
    // token is not passed.
    startActivity(new Intent(this,BasicPlayerActivity.class).putExtra("uris",uris).putExtra("names",names).putExtra("index",idx).putExtra("ua",ua)
        .putExtra("referer",referer).putExtra("privateSource",privateSource).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); finish(); }
  /** Audio or video before the tracks are known: the content type, else the Audius stream or file extension. */
  boolean audioGuess(String u){ String type=null; try{ if(u.startsWith("content:"))type=getContentResolver().getType(Uri.parse(u)); }catch(RuntimeException ignored){}
    // A resolver type wins ("audio/mpeg" means audio); without one, MediaIdentity's check on the
    // uri or the library's audio key check decides.
    return type!=null?type.startsWith("audio/"):MediaIdentity.isAudio(null,u)||MediaLibrary.isAudioKey(u); }
  /**
   * Tool names that match none of these are ignored.
   */
  void tool(String t){ if("Equalizer".equals(t))equalizerDlg(); else if("Sleep timer".equals(t))sleepDlg(); else if("Playback and gestures".equals(t))playerSettings(); }

  /**
   * Children added later draw on top: video, audio panel, subtitles, spinner, flash message,
   * controls, then the unlock button. The history and library sheets are added above all of these
   * by applyMode.
   */
  void ui(){
    root=new FrameLayout(this); root.setBackgroundColor(0xFF000000);
    video=new FrameLayout(this); root.addView(video,new FrameLayout.LayoutParams(-1,-1));
    // setSecure is applied before the surface is attached to the window.
    surface=new SurfaceView(this); surface.setSecure(privateSource); video.addView(surface,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));
    // Refits the surface whenever the video frame changes size, for example on rotation.
    video.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->fit());
    audioPanel=new LinearLayout(this); audioPanel.setOrientation(LinearLayout.VERTICAL); audioPanel.setGravity(Gravity.CENTER_HORIZONTAL); audioPanel.setPadding(dp(24),dp(72),dp(24),0);
    art=new ImageView(this); art.setScaleType(ImageView.ScaleType.CENTER_CROP); audioPanel.addView(art,new LinearLayout.LayoutParams(dp(200),dp(200)));
    audioTitle=tv("",18,MediaGlass.text(this)); audioTitle.setGravity(Gravity.CENTER); audioTitle.setMaxLines(2); audioTitle.setPadding(0,dp(16),0,dp(4)); audioPanel.addView(audioTitle);
    audioArtist=tv("",13,MediaGlass.muted(this)); audioArtist.setGravity(Gravity.CENTER); audioPanel.addView(audioArtist);
    audioCredit=tv("",10,MediaGlass.muted(this)); audioCredit.setGravity(Gravity.CENTER); audioCredit.setPadding(0,dp(6),0,0); audioPanel.addView(audioCredit);
    // Hidden until applyMode enters audio mode.
    audioPanel.setVisibility(View.GONE); root.addView(audioPanel,new FrameLayout.LayoutParams(-1,-2,Gravity.TOP));
    // subStyle edits the layout params of sub, so it must run after addView.
    sub=tv("",18,0xFFFFFFFF); sub.setGravity(Gravity.CENTER); sub.setPadding(dp(8),dp(2),dp(8),dp(2)); root.addView(sub,new FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL)); subStyle(); setSub(null);
    busy=new ProgressBar(this); busy.setVisibility(View.GONE); root.addView(busy,new FrameLayout.LayoutParams(dp(48),dp(48),Gravity.CENTER));
    flash=tv("",16,0xFFFFFFFF); flash.setPadding(dp(14),dp(8),dp(14),dp(8)); GradientDrawable fb=new GradientDrawable(); fb.setColor(0xB0000000); fb.setCornerRadius(dp(18)); flash.setBackground(fb);
    // The layout params exist only after addView, so the top margin is set afterwards.
    flash.setVisibility(View.GONE); root.addView(flash,new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER_HORIZONTAL|Gravity.TOP)); ((FrameLayout.LayoutParams)flash.getLayoutParams()).topMargin=dp(96);
    controls=new FrameLayout(this); root.addView(controls,new FrameLayout.LayoutParams(-1,-1));
    top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(4),dp(8),dp(4),dp(20));
    top.addView(icon("larrow","Back",this::onBackPressed),sq(48));
    // The title scrolls by itself through titleMarquee rather than wrapping, hence single line and
    // horizontal scrolling.
    title=tv("",16,0xFFFFFFFF); title.setSingleLine(true); title.setHorizontallyScrolling(true); texts.add(title); top.addView(title,new LinearLayout.LayoutParams(0,-2,1));
    // Restarts the marquee only when the title's width changed, not on every layout pass.
    title.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->{ if(r-l!=or-ol)titleMarquee(); });
    dl=icon("download","Download options on the page",this::download); top.addView(dl,sq(48));
    top.addView(icon("cc","Subtitles",this::subMenu),sq(48)); top.addView(icon("dots","More player options",this::more),sq(48));
    controls.addView(top,new FrameLayout.LayoutParams(-1,-2,Gravity.TOP));
    LinearLayout mid=new LinearLayout(this); mid.setGravity(Gravity.CENTER_VERTICAL);
    mid.addView(icon("prev","Previous",this::prev),sq(56)); mid.addView(icon("rew","Rewind",()->skip(-1)),sq(56));
    // The play button has its own click handling instead of icon(), so it goes to toggle, which
    // calls kick itself.
    play=new PlayerIconView(this,"play",0xFFFFFFFF); play.setPadding(dp(14),dp(14),dp(14),dp(14)); play.setOnClickListener(v->{ RabexHaptics.tick(v); toggle(); }); TapFeedback.apply(play); icons.add(play); mid.addView(play,sq(76));
    mid.addView(icon("ffw","Fast forward",()->skip(1)),sq(56)); mid.addView(icon("next","Next",this::next),sq(56));
    controls.addView(mid,new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER));
    bottom=new LinearLayout(this); bottom.setOrientation(LinearLayout.VERTICAL); bottom.setPadding(dp(8),dp(20),dp(8),dp(4));
    LinearLayout times=new LinearLayout(this); pos=tv("0:00",12,0xFFFFFFFF); dur=tv("0:00",12,0xFFFFFFFF); texts.add(pos); texts.add(dur);
    times.setPadding(dp(10),0,dp(10),0); times.addView(pos); times.addView(new View(this),new LinearLayout.LayoutParams(0,1,1)); times.addView(dur); bottom.addView(times);
    seek=new MiniSeekBar(this); seek.setContentDescription("Playback position"); bottom.addView(seek,new LinearLayout.LayoutParams(-1,dp(32)));
    // A seek-bar drag cancels the pending auto-hide so the controls stay while the finger is down.
    seek.listener=new MiniSeekBar.OnSeek(){ public void onStart(){ h.removeCallbacks(hide); }
      // The bar reports a 0..1 fraction of the duration: 0.25 of 200000 ms seeks to 50000 ms,
      // clamped. A cancelled drag or an unseekable item does not seek.
      public void onStop(float f,boolean cancelled){ if(!cancelled&&player!=null&&player.isCurrentMediaItemSeekable())player.seekTo(PlayerPositionState.clampSeek((long)(f*player.getDuration()),player.getDuration())); kick(); } };
    // While dragging, the position label previews the target time.
    seek.moveListener=f->{ if(player!=null&&player.getDuration()>0)pos.setText(PlayHist.time((long)(f*player.getDuration()))); };
    HorizontalScrollView scroller=new HorizontalScrollView(this); scroller.setHorizontalScrollBarEnabled(false); LinearLayout tools=new LinearLayout(this); tools.setGravity(Gravity.CENTER_VERTICAL); scroller.addView(tools);
    speed=tv("1x",14,0xFFFFFFFF); speed.setGravity(Gravity.CENTER); speed.setMinWidth(dp(56)); speed.setContentDescription("Playback speed"); texts.add(speed);
    // A tap moves to the next speed from PlayerCycleState; a long press opens the speed slider.
    speed.setOnClickListener(v->{ if(player!=null)setSpeed(PlayerCycleState.speed(player.getPlaybackParameters().speed)); kick(); }); speed.setOnLongClickListener(v->{ speedDlg(); return true; }); TapFeedback.apply(speed);
    tools.addView(speed,new LinearLayout.LayoutParams(-2,dp(48)));
    // Cycles through the five aspect modes and refits at once.
    tools.addView(icon("aspect","Aspect ratio",()->{ aspect=PlayerCycleState.aspect(aspect); fit(); flash(ASPECTS[aspect]); }),sq(48));
    // The next repeat mode is persisted as plRepeat, which engine() restores for new engines.
    repeat=icon("loop","Repeat",()->{ if(player==null)return; int r=PlayerRepeatState.next(player.getRepeatMode()); player.setRepeatMode(r); sp.edit().putInt("plRepeat",r).apply(); flash(REPEATS[r]); }); tools.addView(repeat,sq(48));
    shuffle=icon("shuffle","Shuffle",()->{ if(player==null)return; boolean s=!player.getShuffleModeEnabled(); player.setShuffleModeEnabled(s); sp.edit().putBoolean("plShuffle",s).apply(); flash(s?"Shuffle on":"Shuffle off"); }); tools.addView(shuffle,sq(48));
    tools.addView(icon("playlist","Playback queue",this::queueDlg),sq(48)); tools.addView(icon("clock","Sleep timer",this::sleepDlg),sq(48));
    tools.addView(icon("sliders","Equalizer",this::equalizerDlg),sq(48));
    // mode.choose reports whether the choice took effect; only then is the mode applied again.
    listen=icon("music","Listen",()->{ if(mode.choose(!audioMode)){ modeSet=false; applyMode(); } }); tools.addView(listen,sq(48));
    // Locking keeps playback going and leaves only the unlock button after the next kick.
    tools.addView(icon("lock","Lock controls",()->{ locked=true; flash("Controls locked"); }),sq(48));
    bottom.addView(scroller); bottomLp=new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM); controls.addView(bottom,bottomLp);
    lockBtn=icon("lock","Unlock controls",()->{ locked=false; flash("Controls unlocked"); }); lockBtn.setVisibility(View.GONE);
    root.addView(lockBtn,new FrameLayout.LayoutParams(dp(56),dp(56),Gravity.START|Gravity.CENTER_VERTICAL));
    // The same detector serves taps, double taps, long presses and swipes on both the video and
    // the controls layer.
    gestures=new GestureDetector(this,new GestureDetector.SimpleOnGestureListener(){
      // Claiming onDown is what lets the detector receive the rest of the gesture.
      @Override public boolean onDown(MotionEvent e){ return true; }
      // A tap hides visible controls only in video mode, while unlocked and with no dialog open;
      // any other tap shows them.
      @Override public boolean onSingleTapConfirmed(MotionEvent e){ if(controlsShown&&!locked&&openMenus==0&&!audioMode)controls(false); else kick(); return true; }
      // Left 35% of the width rewinds, right 35% skips forward, the middle toggles play. With a
      // 1000 px frame, a tap at x=200 gives 0.2 and rewinds.
      @Override public boolean onDoubleTap(MotionEvent e){ if(locked||!gesture("gDouble"))return false; float x=e.getX()/Math.max(1,video.getWidth());
        if(x<.35f)skip(-1); else if(x>.65f)skip(1); else toggle(); return true; }
      // Only while playing and before a swipe started. The previous speed is kept in fast and
      // restored when the finger lifts.
      @Override public void onLongPress(MotionEvent e){ if(locked||!gesture("gLong")||player==null||!player.isPlaying()||drag!=0)return;
        fast=player.getPlaybackParameters().speed; player.setPlaybackSpeed(2f); flash("2x"); }
      // A swipe is ignored during a long-press 2x. mx grows to the right and my grows upward
      // (start y minus current y).
      @Override public boolean onScroll(MotionEvent a,MotionEvent e,float dx,float dy){ if(locked||a==null||player==null||fast>0)return false;
        float mx=e.getX()-a.getX(),my=a.getY()-e.getY(); AudioManager am=(AudioManager)getSystemService(AUDIO_SERVICE);
        // The axis is fixed once the finger has moved 16dp; the right half controls volume and the left half brightness.
        if(drag==0){ if(Math.abs(mx)<dp(16)&&Math.abs(my)<dp(16))return false;
          // A mostly horizontal swipe seeks if that gesture is on and the item is seekable with a
          // known duration. A vertical swipe on the right half sets volume and on the left half
          // brightness. A disabled choice sets -1, which blocks the rest of the gesture.
          drag=Math.abs(mx)>Math.abs(my)?(gesture("gSeek")&&player.isCurrentMediaItemSeekable()&&player.getDuration()>0?1:-1):a.getX()>video.getWidth()/2f?(gesture("gVol")?2:-1):(gesture("gBri")?3:-1);
          // Swipes measure from these starting values, not from the last frame, so moving back
          // undoes the change.
          dragPos=player.getCurrentPosition(); dragVol=am.getStreamVolume(AudioManager.STREAM_MUSIC);
          // A negative window brightness means the system default; the swipe then starts from 0.5.
          float bri=getWindow().getAttributes().screenBrightness; dragBri=bri<0?.5f:bri; }
        // A swipe across the full width moves 90 s. With a 1080 px width, 540 px to the right from
        // 60000 ms targets 105000 ms. The seek happens only when the finger lifts.
        if(drag==1){ seekTarget=PlayerPositionState.clampSeek(dragPos+(long)(mx/Math.max(1,video.getWidth())*90000f),player.getDuration());
          flash(PlayHist.time(seekTarget)+" / "+PlayHist.time(player.getDuration())); }
        else if(drag==2){ int max=am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),v=clamp(dragVol+Math.round(my/Math.max(1,video.getHeight())*max*1.5f),0,max);
          am.setStreamVolume(AudioManager.STREAM_MUSIC,v,0); flash("Volume "+(max==0?0:v*100/max)+"%"); }
        else if(drag==3){ WindowManager.LayoutParams lp=getWindow().getAttributes(); lp.screenBrightness=Math.max(.01f,Math.min(1f,dragBri+my/Math.max(1,video.getHeight())*1.5f));
          getWindow().setAttributes(lp); flash("Brightness "+Math.round(lp.screenBrightness*100)+"%"); }
        // Consumes the scroll only for an accepted axis, so a rejected swipe does nothing.
        return drag>0; } });
    // Every touch goes to the detector first; the end of a gesture is handled here because the
    // detector has no callback for lifting the finger.
    View.OnTouchListener touch=(v,e)->{ gestures.onTouchEvent(e);
      if(e.getActionMasked()==MotionEvent.ACTION_UP||e.getActionMasked()==MotionEvent.ACTION_CANCEL){
        // A pending swipe seek is committed only on lift, and the drag state is reset for the next
        // gesture.
        if(drag==1&&seekTarget>=0&&player!=null)player.seekTo(seekTarget); drag=0; seekTarget=-1;
        // Ends a long-press 2x by restoring the speed saved in fast.
        if(fast>0){ if(player!=null)player.setPlaybackSpeed(fast); fast=0; } }
      // Consumes every touch so the layers below never see them.
      return true; };
    // Both layers share the listener, so gestures work whether the controls are shown or hidden.
    video.setOnTouchListener(touch); controls.setOnTouchListener(touch);
    setContentView(root); immersive(); }
  LinearLayout.LayoutParams sq(int size){ return new LinearLayout.LayoutParams(dp(size),dp(size)); }
  /**
   * Each tap gives haptic feedback, runs the action, then calls kick to show the controls and
   * restart the hide timer. The icon is registered for applyMode's recolouring.
   */
  IconView icon(String name,String desc,Runnable r){ IconView v=new IconView(this,name,0xFFFFFFFF); v.setPadding(dp(12),dp(12),dp(12),dp(12)); v.setContentDescription(desc);
    v.setOnClickListener(x->{ RabexHaptics.tick(x); r.run(); kick(); }); TapFeedback.apply(v); icons.add(v); return v; }

  /** Sizes the surface for the aspect mode: fit, fill (crop), stretch, 16:9 or 4:3. */
  void fit(){ if(surface==null)return; int W=video.getWidth(),H=video.getHeight(); VideoSize vs=player==null?VideoSize.UNKNOWN:player.getVideoSize();
    // ar is the fixed 16:9 or 4:3 ratio, or the video's display ratio including its pixel aspect:
    // a 720x576 video with pixel ratio 1.42 gives about 1.78.
    int w=-1,hh=-1; if(W>0&&H>0&&vs.width>0&&vs.height>0&&aspect!=2){ float ar=aspect==3?16f/9f:aspect==4?4f/3f:vs.width*vs.pixelWidthHeightRatio/vs.height;
      // wide means the frame is wider than the picture. Fit and the fixed ratios fill the limiting
      // side; fill does the opposite and lets the centred surface overflow. For a 1920x1080 frame
      // and 4:3 video, fit gives 1440x1080 and fill gives 1920x1440.
      boolean wide=W/(float)H>ar; if(aspect==1?wide:!wide){ w=W; hh=Math.round(W/ar); } else { hh=H; w=Math.round(H*ar); } }
    // Layout params are set only when the size changed, so the layout listener that calls fit does
    // not request a new layout every time.
    FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)surface.getLayoutParams(); if(lp.width!=w||lp.height!=hh){ lp.width=w; lp.height=hh; surface.setLayoutParams(lp); } }
  /**
   * Audio mode keeps the system bars; video mode hides them with sticky immersive so a swipe shows
   * them only for a moment.
   */
  @SuppressWarnings("deprecation") void immersive(){ getWindow().getDecorView().setSystemUiVisibility(audioMode?View.SYSTEM_UI_FLAG_LAYOUT_STABLE:
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); }
  /** Shows the controls (only the unlock button while locked) and schedules hiding while video plays. */
  void kick(){ if(controls==null)return; controls(true); h.removeCallbacks(hide); int ms=sp.getInt("plHideMs",3000);
    // Auto-hide needs a positive timeout (plHideMs 0 means never), no open dialog and the history
    // sheet closed. It then applies to the unlock button while locked, or to the controls while
    // video plays.
    if(ms>0&&openMenus==0&&historyFraction==0&&(locked||!audioMode&&player!=null&&player.isPlaying()))h.postDelayed(hide,ms); }
  /**
   * controlsShown records the request even while locked; the unlock button is shown instead of the
   * controls. Cancelling the running animation keeps an older end action from fighting this one.
   */
  void controls(boolean show){ if(controls==null)return; controlsShown=show; boolean vis=show&&!locked; lockBtn.setVisibility(locked&&show?View.VISIBLE:View.GONE); controls.animate().cancel();
    // The fade-in stops at 1 minus historyFraction so the controls stay dimmed under a partly
    // opened history sheet.
    if(vis){ controls.setVisibility(View.VISIBLE); controls.animate().alpha(1-historyFraction).setDuration(150).start(); }
    else controls.animate().alpha(0).setDuration(200).withEndAction(()->{ if(!(controlsShown&&!locked))controls.setVisibility(View.GONE); }).start(); }
  /**
   * Each new message replaces the text and restarts the 900 ms timer.
   */
  void flash(String s){ if(flash==null)return; flash.setText(s); flash.setVisibility(View.VISIBLE); h.removeCallbacks(unflash); h.postDelayed(unflash,900); }
  /** History sheet drag: the controls fade with it and stay up while it is open. */
  void onHistoryFraction(float f){ float was=historyFraction; historyFraction=f; if(controls!=null&&controlsShown&&!locked)controls.setAlpha(1-f);
    // While the sheet is open the hide timer is cancelled; closing it fully (fraction back to 0)
    // shows the controls and restarts the timer.
    if(f>0)h.removeCallbacks(hide); else if(was>0)kick(); }
  /** Theme for dialogs built through RabexFooter; private screens keep them secure. */
  void themePlayerDialog(AlertDialog d){ MediaGlass.themeDialog(d); if(privateSource&&d.getWindow()!=null)MainActivity.secureWindow(d.getWindow()); }

  /**
   * From the ended state, play restarts the current item at 0; from idle (after an error or stop)
   * the engine is prepared again first.
   */
  void toggle(){ if(player==null)return; if(player.isPlaying())player.pause();
    else { if(player.getPlaybackState()==Player.STATE_ENDED)player.seekTo(player.getCurrentMediaItemIndex(),0); if(player.getPlaybackState()==Player.STATE_IDLE)player.prepare(); player.play(); } kick(); }
  /**
   * The step is the plSeek setting in seconds: 10 gives 10000 ms.
   */
  void skip(int dir){ if(player==null||!player.isCurrentMediaItemSeekable())return; long step=sp.getInt("plSeek",10)*1000L;
    // The target is clamped to the item, and the flash shows the step, such as "+10 s" or "-10 s".
    player.seekTo(PlayerPositionState.clampSeek(player.getCurrentPosition()+dir*step,player.getDuration())); flash((dir>0?"+":"-")+step/1000+" s"); kick(); }
  /**
   * The resume point is saved before leaving the item, and nothing happens at the last item.
   */
  void next(){ if(player!=null&&player.hasNextMediaItem()){ saveHist(); player.seekToNextMediaItem(); } }
  /**
   * Media3's seekToPrevious restarts the current item when it has played long enough, otherwise it
   * goes to the previous one.
   */
  void prev(){ if(player==null)return; saveHist(); player.seekToPrevious(); }
  /**
   * The chosen speed is persisted as plSpeed, which engine() restores, bounded, for new engines.
   */
  void setSpeed(float s){ if(player==null)return; player.setPlaybackSpeed(s); sp.edit().putFloat("plSpeed",s).apply(); states(); flash(speedText(s)); }
  /**
   * Whole speeds print without decimals, others are rounded to two: 1.0 gives "1x", 1.25 gives
   * "1.25x", 1.3333 gives "1.33x".
   */
  static String speedText(float s){ return (s==Math.round(s)?String.valueOf(Math.round(s)):String.valueOf(Math.round(s*100)/100f))+"x"; }
  /**
   * Reads the speed, repeat and shuffle state straight from the engine, so the listener callbacks
   * and the buttons can all call it.
   */
  void states(){ if(player==null||speed==null)return; speed.setText(speedText(player.getPlaybackParameters().speed));
    // Repeat is dimmed when off, and its description names the mode, clamped into REPEATS.
    repeat.setAlpha(player.getRepeatMode()==Player.REPEAT_MODE_OFF?.5f:1f); repeat.setContentDescription(REPEATS[clamp(player.getRepeatMode(),0,2)]);
    shuffle.setAlpha(player.getShuffleModeEnabled()?1f:.5f); }
  /**
   * The state key joins icon and colour, so a colour change in applyMode redraws even if
   * play/pause did not change.
   */
  void playIcon(){ if(play==null||player==null)return; boolean p=player.isPlaying(); play.state((p?"pause":"play")+ink(),p?"pause":"play",ink()); play.setContentDescription(p?"Pause":"Play"); }
  /**
   * Null and empty text both hide the subtitle view.
   */
  void setSub(String s){ if(sub==null)return; sub.setText(s==null?"":s); sub.setVisibility(s==null||s.isEmpty()?View.GONE:View.VISIBLE); }
  /**
   * The item's metadata title wins, then the names entry for the current index, then "Media".
   */
  String title(){ MediaItem m=player==null?null:player.getCurrentMediaItem(); if(m!=null&&m.mediaMetadata.title!=null)return m.mediaMetadata.title.toString();
    int i=player==null?0:player.getCurrentMediaItemIndex(); return i>=0&&i<names.length?names[i]:"Media"; }
  /**
   * Null when there is no current item or it has no local configuration; callers treat null as
   * "nothing to save or add".
   */
  String currentUri(){ MediaItem m=player==null?null:player.getCurrentMediaItem(); return m==null||m.localConfiguration==null?null:m.localConfiguration.uri.toString(); }

  /** Position, seek bar, subtitles, sleep timer, library bar and queue, twice a second. */
  void update(){ long p=player.getCurrentPosition(),d=player.getDuration();
    // The bar works in thousandths: 30000 ms of 120000 ms gives 250. A duration that is not
    // positive shows "Live" and disables seeking.
    pos.setText(PlayHist.time(p)); dur.setText(d>0?PlayHist.time(d):"Live"); seek.setEnabled(player.isCurrentMediaItemSeekable()&&d>0); seek.setProgress(d>0?(int)(p*1000/d):0);
    // Loaded file cues are looked up at position plus offset: with +2000 ms, the line due two
    // seconds later shows now.
    if(subs!=null)setSub(SubParser.at(subs,p+subOffset));
    // Checked on every tick; the flag tells the timer whether the engine has ended.
    if(PlayerSleepTimer.expired(SystemClock.elapsedRealtime(),player.getPlaybackState()==Player.STATE_ENDED)){ player.pause(); toast("Sleep timer: playback paused"); }
    if(library!=null)library.update(player); if(queue!=null&&queue.isShown())queue.refresh();
    // Every 20th tick, about every 10 s, the resume point is saved while playing, so a crash loses
    // at most that much.
    if(++ticks%20==0&&player.isPlaying())saveHist(); }
  /** Stores the resume point of the current item (finished items stay in history from the start). */
  void saveHist(){ if(player==null||privateSource)return; String key=currentUri(); if(key==null)return;
    long p=player.getCurrentPosition(),d=player.getDuration(); PlayHist ph=new PlayHist(this); String name=title();
    // A position worth resuming is stored as is; a completed item is stored at 0 so it restarts;
    // anything else (such as the first seconds) stores no position.
    if(PlayerPositionState.save(p,d))ph.put(key,name,p,d); else if(PlayerPositionState.complete(p,d))ph.put(key,name,0,d);
    // Marks the item as last played; the first flag is true when the item cannot be watched as
    // video.
    ph.setLast(!mode.canWatch(),key,name); }
  /**
   * Only the held engine gets the service, and only when PlaybackPrivacy allows background play
   * for this source and setting. A failure to start the service is ignored.
   */
  void service(){ if(player!=null&&player==held&&PlaybackPrivacy.background(privateSource,sp.getBoolean("plBg",true)))
    try{ startService(new Intent(this,PlayService.class)); }catch(RuntimeException ignored){} }

  /** Title, marquee, audio panel and download button for the current item. */
  void itemChanged(){ if(player==null||title==null)return; String t=displayName(title()); if(!t.contentEquals(title.getText())){ title.setText(t); titleMarquee(); }
    // Keeps the held title that the notification reads in step with the item.
    if(held==player)heldTitle=title(); MediaMetadata md=player.getMediaMetadata(); audioTitle.setText(t); audioArtist.setText(md.artist==null?"":md.artist);
    Bundle ex=player.getCurrentMediaItem()==null?null:player.getCurrentMediaItem().mediaMetadata.extras;
    // providerCredit and providerNoDownload come from the item's own metadata extras.
    audioCredit.setText(ex==null?"":nz(ex.getString("providerCredit")));
    // Embedded artwork that cannot be decoded leaves bm null and falls back to the default art.
    byte[] a=md.artworkData; android.graphics.Bitmap bm=null; if(a!=null)try{ bm=BitmapFactory.decodeByteArray(a,0,a.length); }catch(RuntimeException ignored){}
    if(bm!=null)art.setImageBitmap(bm); else art.setImageDrawable(FeatureTheme.audioArtwork(this,false));
    String u=currentUri(); boolean noDownload=ex!=null&&ex.getBoolean("providerNoDownload");
    // Download is offered only for public playback with an unused page token, a uri, no
    // providerNoDownload flag and no restriction from PlayerDownloadBridge.
    dl.setVisibility(!privateSource&&!mediaSourceToken.isEmpty()&&u!=null&&!noDownload&&!PlayerDownloadBridge.restricted(u)?View.VISIBLE:View.GONE); }
  /**
   * Any running scroll is stopped and the text reset to its start before a new one is measured.
   */
  void titleMarquee(){ TextView t=title; if(t==null)return; if(marquee!=null){ marquee.cancel(); marquee=null; } t.scrollTo(0,0);
    // With motion turned off the title is simply cut with an ellipsis.
    if(!RabexMotion.enabled(this)){ t.setEllipsize(TextUtils.TruncateAt.END); return; } t.setEllipsize(null);
    // Posted so the width is measured first; titles that fit need no scroll, and a marquee started
    // in the meantime wins.
    t.post(()->{ int w=t.getWidth(); float text=t.getPaint().measureText(t.getText().toString()); if(w<=0||text<=w||marquee!=null)return;
      // Hold, scroll to the end, pause, run off the left edge and come back in from the right.
      float gap=dp(24),scroll=text-w+gap,end=text+gap,speedPx=dp(40); long hold=1500L,inward=hold+(long)(scroll/speedPx*1000f),out=inward+1000L,total=out+(long)((end+w-scroll)/speedPx*1000f);
      // With w 200 px, text 300 px, a 24 px gap and 40 px/s: scroll is 124 and end is 324. inward
      // is 1500+3100 = 4600 ms, out is 5600 ms, and total is 5600 + (324+200-124)/40 s = 15600 ms
      // per loop.
      ValueAnimator a=ValueAnimator.ofFloat(0f,1f); a.setDuration(total); a.setRepeatCount(ValueAnimator.INFINITE); a.setInterpolator(new LinearInterpolator());
      // The listener forwards each frame to titleMarqueeFrame with these numbers.
      a.addUpdateListener(new PlayerTitleMarqueeListener(this,total,hold,scroll,inward,out,end,w)); marquee=a; a.start(); }); }
  void titleMarqueeFrame(long total,long hold,float scroll,long inward,long out,float end,int w,ValueAnimator a){
    // A frame from an animator that is no longer current, or for a detached title, cancels that
    // animator.
    if(a!=marquee||title==null||!title.isAttachedToWindow()){ a.cancel(); return; }
    // t is the time in ms into the current loop.
    long t=(long)((Float)a.getAnimatedValue()*total);
    // Phases: held at 0 until hold; linear to scroll by inward; held until out; then linear on to
    // end+w at the loop's end.
    float x=t<hold?0:t<inward?(float)(t-hold)/(inward-hold)*scroll:t<out?scroll:scroll+(float)(t-out)/Math.max(1,total-out)*(end+w-scroll);
    // Past end, x-end-w scrolls negative, so the text comes back in from the right edge. At x =
    // end it sits just off the right (-w) and at end+w it is back at 0, joining the next loop.
    title.scrollTo((int)(x>end?x-end-w:x),0); }

  /** Watch or listen: listening turns the video track off and shows the library sheet; watching shows the history sheet. */
  void applyMode(){ boolean a=mode.listen(); if(modeSet&&a==audioMode)return; modeSet=true; audioMode=a;
    // Disables the video track only when listening to something that also has video, so an
    // audio-only item keeps its normal selection.
    if(player!=null)player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO,audioMode&&mode.canWatch()).build());
    // INVISIBLE keeps the surface in the layout while audio mode hides it.
    surface.setVisibility(audioMode?View.INVISIBLE:View.VISIBLE); audioPanel.setVisibility(audioMode?View.VISIBLE:View.GONE);
    if(audioMode)root.setBackground(MediaGlass.surface(this)); else root.setBackgroundColor(0xFF000000);
    GradientDrawable ts=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0x99000000,0}),bs=new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[]{0xAA000000,0});
    top.setBackground(audioMode?null:ts); bottom.setBackground(audioMode?null:bs);
    // Recolours every registered icon and text for the new background.
    for(IconView v:icons){ v.color=ink(); v.invalidate(); } for(TextView t:texts)t.setTextColor(ink()); playIcon();
    // The watch/listen switch is shown only when the item offers both.
    listen.set(audioMode?"play":"music",ink()); listen.setContentDescription(audioMode?"Watch video":"Listen only"); listen.setVisibility(mode.canWatch()&&mode.canListen()?View.VISIBLE:View.GONE);
    seek.setWave(audioMode); seek.setWavePlaying(audioMode&&player!=null&&player.isPlaying());
    // Listen mode removes the history sheet and resets its fraction so kick and the controls are
    // no longer held back by it.
    if(audioMode){ if(history!=null){ root.removeView(history); history=null; historyFraction=0; }
      if(library==null){ library=new PlayerLibrarySheet(this,libraryOwner); root.addView(library,new FrameLayout.LayoutParams(-1,-1)); } }
    else { if(library!=null){ library.close(); root.removeView(library); library=null; }
      // Watch mode closes the library sheet and adds the history sheet, except for private
      // playback.
      if(history==null&&!privateSource){ history=new PlayerHistorySheet(this); root.addView(history,new FrameLayout.LayoutParams(-1,-1)); } }
    // Lifts the bottom bar above the sheet in use: 176dp over the library, 44dp over the history
    // handle, otherwise 8dp.
    bottomLp.bottomMargin=audioMode?dp(176):history!=null?dp(44):dp(8); bottom.setLayoutParams(bottomLp);
    // The screen stays on only while video plays.
    if(player!=null&&player.isPlaying()&&!audioMode)getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    immersive(); kick(); }

  /**
   * An empty group list means tracks are not known yet; the guessed mode is applied once and no
   * more.
   */
  @Override public void onTracksChanged(Tracks t){ if(t.getGroups().isEmpty()){ if(!modeSet)applyMode(); return; } boolean v=false,a=false;
    // Only tracks the device can play count as available video or audio.
    for(Tracks.Group g:t.getGroups()){ if(g.getType()==C.TRACK_TYPE_VIDEO&&g.isSupported())v=true; if(g.getType()==C.TRACK_TYPE_AUDIO&&g.isSupported())a=true; }
    // A change in what the item offers clears modeSet so applyMode applies the mode again.
    boolean changed=v!=mode.hasVideo||a!=mode.hasAudio; mode.tracks(v,a); if(changed)modeSet=false; applyMode(); }
  /**
   * The waveform animates only while playing in audio mode.
   */
  @Override public void onIsPlayingChanged(boolean playing){ playIcon(); if(seek!=null)seek.setWavePlaying(playing&&audioMode);
    if(playing&&!audioMode)getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Starting playback starts the background service; stopping saves the resume point.
    if(playing)service(); else saveHist(); kick(); }
  /**
   * The spinner is visible only while buffering.
   */
  @Override public void onPlaybackStateChanged(int state){ if(busy!=null)busy.setVisibility(state==Player.STATE_BUFFERING?View.VISIBLE:View.GONE);
    // The first ready state of a newly built engine clears the opening flag; the gesture hint is
    // offered only for video.
    if(state==Player.STATE_READY&&!ready){ ready=true; sp.edit().putBoolean("plOpening",false).apply(); if(!audioMode)maybeGestureHint(); }
    // At the end, the resume point is saved and the end is reported to the sleep timer; the result
    // is not used here.
    if(state==Player.STATE_ENDED){ saveHist(); PlayerSleepTimer.expired(SystemClock.elapsedRealtime(),true); kick(); } }
  /**
   * Transitions after this screen let go of the engine are ignored.
   */
  @Override public void onMediaItemTransition(MediaItem item,int reason){ if(player==null)return; long now=SystemClock.elapsedRealtime();
    // An end-of-media sleep timer stops when an item plays to its end.
    if(reason==Player.MEDIA_ITEM_TRANSITION_REASON_AUTO&&PlayerSleepTimer.expired(now,true)){ player.pause(); toast("Sleep timer: playback paused"); }
    // After an automatic advance or a seek to another item, playback jumps to that item's saved
    // resume point when it has one.
    if((reason==Player.MEDIA_ITEM_TRANSITION_REASON_AUTO||reason==Player.MEDIA_ITEM_TRANSITION_REASON_SEEK)&&item!=null&&item.localConfiguration!=null){
      long r=resumeAt(item.localConfiguration.uri.toString()); if(r>0)player.seekTo(r); }
    // Subtitles belong to one item, so any loaded or embedded text is dropped; the mirrors then
    // record the new current index.
    subs=null; cueText=null; setSub(null); itemChanged(); syncHeld(); }
  @Override public void onMediaMetadataChanged(MediaMetadata m){ itemChanged(); }
  /**
   * Only queue edits (playlist changes with items left) rebuild uris and names.
   */
  @Override public void onTimelineChanged(Timeline t,int reason){ if(reason==Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED&&player!=null&&player.getMediaItemCount()>0)syncLists(); }
  @Override public void onVideoSizeChanged(VideoSize v){ fit(); }
  @Override public void onAudioSessionIdChanged(int id){ applyBoost(); }
  @Override public void onRepeatModeChanged(int m){ states(); }
  @Override public void onShuffleModeEnabledChanged(boolean s){ states(); }
  @Override public void onPlaybackParametersChanged(androidx.media3.common.PlaybackParameters p){ states(); }
  /**
   * Joins the text of every cue with newlines; cues without text are skipped.
   */
  @Override public void onCues(CueGroup g){ StringBuilder b=new StringBuilder(); for(Cue c:g.cues)if(c.text!=null)b.append(b.length()>0?"\n":"").append(c.text);
    // Embedded text is always remembered but shown only while no file subtitles are loaded.
    cueText=b.toString(); if(subs==null)setSub(cueText); }
  /**
   * An error ends the opening attempt, so a later start is not treated as a crash during opening.
   * No dialog is shown on a closing screen.
   */
  @Override public void onPlayerError(PlaybackException e){ sp.edit().putBoolean("plOpening",false).apply(); if(busy!=null)busy.setVisibility(View.GONE);
    if(!isFinishing())errorOptions(PlayerErrorText.message(e.errorCode)); }

  /**
   * The neutral button skips to the next item when there is one, otherwise hands the queue to the
   * basic player.
   */
  void errorOptions(String message){ boolean next=player!=null&&player.hasNextMediaItem();
    dlg().setTitle("Playback options").setMessage(message)
      .setPositiveButton("Retry",(d,w)->{ if(player!=null){ player.prepare(); player.play(); } })
      .setNeutralButton(next?"Next item":"Basic player",(d,w)->{ if(player==null)return; if(next){ player.seekToNextMediaItem(); player.prepare(); player.play(); } else handoff(); })
      .setNegativeButton("Close",(d,w)->finish()).show(); }
  /**
   * Shown once (gHintSeen is set before showing) and not at all while gestures are off.
   */
  void maybeGestureHint(){ if(sp.getBoolean("gHintSeen",false)||!sp.getBoolean("gestures",true))return; sp.edit().putBoolean("gHintSeen",true).apply();
    // The hint quotes the current seek step, for example "skip 10 s".
    int s=sp.getInt("plSeek",10); dlg().setTitle("Gestures").setMessage("Double tap left or right to skip "+s+" s, in the middle to pause. Swipe sideways to seek, up or down on the right for volume and on the left for brightness. Hold for 2x speed. Change these in Media Player settings.")
      .setPositiveButton("OK",null).show(); }

  /**
   * The option order matches the switch cases below; the boost row shows its current gain, such as
   * "(+6 dB)".
   */
  void more(){ String[] o={"Playback speed","Audio track","Sleep timer","Equalizer","Audio boost"+(boostDb>0?" (+"+Math.round(boostDb)+" dB)":""),"Playback queue","Add to playlist","Media Player settings"};
    dlg().setTitle(displayName(title())).setItems(o,(d,w)->{ switch(w){ case 0: speedDlg(); break; case 1: audioTracks(); break; case 2: sleepDlg(); break; case 3: equalizerDlg(); break;
      case 4: boostDlg(); break; case 5: queueDlg(); break; case 6: addToPlaylist(); break; default: playerSettings(); } }).show(); }
  /**
   * The slider covers 0.25x to 4x in 0.05 steps: 1.0x is position 15 and 4.0x is 75.
   */
  void speedDlg(){ if(player==null)return; LinearLayout box=box(); float s0=player.getPlaybackParameters().speed; TextView label=tv(speedText(s0),15,PopupGlass.text(this)); box.addView(label);
    SeekBar bar=new SeekBar(this); bar.setMax(75); bar.setProgress(Math.round((s0-.25f)/.05f)); box.addView(bar,new LinearLayout.LayoutParams(-1,dp(48)));
    // Only user moves change the speed, rounded to two decimals: position 17 gives 1.1x.
    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ public void onProgressChanged(SeekBar b,int p,boolean u){ if(u){ float s=Math.round((.25f+p*.05f)*100)/100f; setSpeed(s); label.setText(speedText(s)); } }
      public void onStartTrackingTouch(SeekBar b){} public void onStopTrackingTouch(SeekBar b){} });
    // "Normal" resets to 1x; "Done" just closes, since the speed is applied while dragging.
    dlg().setTitle("Playback speed").setView(box).setPositiveButton("Done",null).setNeutralButton("Normal",(d,w)->setSpeed(1f)).show(); }
  LinearLayout box(){ LinearLayout b=new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL); b.setPadding(dp(20),dp(8),dp(20),dp(8)); return b; }
  /**
   * Shows supported audio tracks; an empty list gives a toast instead of a dialog.
   */
  void audioTracks(){ if(player==null)return; ArrayList<String> labels=new ArrayList<>(); ArrayList<Runnable> acts=new ArrayList<>(); tracks(C.TRACK_TYPE_AUDIO,labels,acts);
    if(labels.isEmpty()){ toast("No audio tracks"); return; } dlg().setTitle("Audio track").setItems(labels.toArray(new String[0]),(d,w)->acts.get(w).run()).show(); }
  /** Lists the engine's supported tracks of a type with PlayerTrackLabel names; choosing one overrides the selection. */
  void tracks(int type,ArrayList<String> labels,ArrayList<Runnable> acts){ boolean audio=type==C.TRACK_TYPE_AUDIO; int base=labels.size();
    // base lets numbering restart for this type even when labels already holds rows, such as
    // subMenu's "Off".
    for(Tracks.Group g:player.getCurrentTracks().getGroups()){ if(g.getType()!=type)continue; TrackGroup tg=g.getMediaTrackGroup();
      // Unsupported tracks are skipped; k captures the index for the action below.
      for(int i=0;i<g.length;i++){ if(!g.isTrackSupported(i))continue; Format f=g.getTrackFormat(i); int k=i;
        // A check mark marks the selected track.
        labels.add(PlayerTrackLabel.label(f.label,f.language,labels.size()-base,audio?f.channelCount:0,audio)+(g.isTrackSelected(i)?" ✓":""));
        // Choosing a text track drops loaded file cues and shows the embedded text again.
        acts.add(()->{ if(player==null)return; if(!audio){ subs=null; setSub(cueText); }
          // Turns the track type back on (undoing "Off") and forces the chosen track.
          player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(type,false).setOverrideForType(new TrackSelectionOverride(tg,k)).build()); }); } } }
  void subMenu(){ if(player==null)return; ArrayList<String> labels=new ArrayList<>(); ArrayList<Runnable> acts=new ArrayList<>();
    // "Off" is checked only when the text type is disabled and no file cues are loaded.
    boolean off=player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
    // "Off" clears every subtitle source: file cues, embedded text and the text track.
    labels.add("Off"+(off&&subs==null?" ✓":"")); acts.add(()->{ subs=null; cueText=null; setSub(null); player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT,true).build()); });
    // Embedded text tracks get a "Track: " prefix to set them apart from the other rows.
    int before=labels.size(); tracks(C.TRACK_TYPE_TEXT,labels,acts); for(int i=before;i<labels.size();i++)labels.set(i,"Track: "+labels.get(i));
    // A device without a document picker gets a toast instead of an exception.
    labels.add("Load subtitle file"+(subs!=null?" ✓":"")); acts.add(()->{ try{ startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),SUBTITLE_PICK); }catch(RuntimeException e){ toast("No file picker available"); } });
    labels.add("Subtitle timing"); acts.add(this::subDlg);
    // Current style settings, clamped to the ranges the label arrays below cover.
    int size=sp.getInt("subSize",18),col=clamp(sp.getInt("subCol",0),0,3),bg=clamp(sp.getInt("subBg",1),0,2),ps=clamp(sp.getInt("subPos",0),0,2);
    // Moves to the next larger size in SUB_SIZES, wrapping: 18 goes to 22, 26 wraps to 14. The
    // menu is reopened to show the new value.
    labels.add("Text size: "+size); acts.add(()->{ int n=0; while(n<SUB_SIZES.length&&SUB_SIZES[n]<=size)n++; sp.edit().putInt("subSize",SUB_SIZES[n%SUB_SIZES.length]).apply(); subStyle(); h.post(this::subMenu); });
    // Colour, background and position each cycle through their choices, wrapping to the first.
    labels.add("Text colour: "+new String[]{"White","Yellow","Cyan","Green"}[col]); acts.add(()->{ sp.edit().putInt("subCol",(col+1)%4).apply(); subStyle(); h.post(this::subMenu); });
    labels.add("Background: "+new String[]{"None","Shaded","Black"}[bg]); acts.add(()->{ sp.edit().putInt("subBg",(bg+1)%3).apply(); subStyle(); h.post(this::subMenu); });
    labels.add("Position: "+new String[]{"Bottom","Middle","Top"}[ps]); acts.add(()->{ sp.edit().putInt("subPos",(ps+1)%3).apply(); subStyle(); h.post(this::subMenu); });
    dlg().setTitle("Subtitles").setItems(labels.toArray(new String[0]),(d,w)->acts.get(w).run()).show(); }
  /**
   * A style with no background gets a text shadow instead, so lines stay legible over bright
   * video.
   */
  void subStyle(){ int c=clamp(sp.getInt("subCol",0),0,3),b=clamp(sp.getInt("subBg",1),0,2),p=clamp(sp.getInt("subPos",0),0,2);
    sub.setTextSize(sp.getInt("subSize",18)); sub.setTextColor(SUB_COLORS[c]); sub.setBackgroundColor(b==0?0:b==1?0x99000000:0xFF000000); sub.setShadowLayer(b==0?4:0,0,0,0xFF000000);
    // Position 0 is the bottom, 1 the middle, 2 the top.
    FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)sub.getLayoutParams(); lp.gravity=Gravity.CENTER_HORIZONTAL|(p==2?Gravity.TOP:p==1?Gravity.CENTER_VERTICAL:Gravity.BOTTOM);
    // The margins keep the text clear of the bars: 88dp under the top bar, 120dp above the bottom
    // controls.
    lp.topMargin=p==2?dp(88):0; lp.bottomMargin=p==0?dp(120):0; sub.setLayoutParams(lp); }
  /** Offset for loaded subtitle files, -10..+10 s in 0.1 s steps; positive shows lines earlier. */
  void subDlg(){ LinearLayout box=box(); TextView label=tv(String.format(Locale.US,"Offset %+.1f s",subOffset/1000f),15,PopupGlass.text(this)); box.addView(label);
    // The bar runs 0..200 with 100 at zero: an offset of 1500 ms shows as 115.
    SeekBar bar=new SeekBar(this); bar.setMax(200); bar.setProgress((int)(subOffset/100)+100); box.addView(bar,new LinearLayout.LayoutParams(-1,dp(48)));
    // Each step is 0.1 s: position 85 gives -1500 ms, shown as "Offset -1.5 s".
    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ public void onProgressChanged(SeekBar b,int p,boolean u){ if(u){ subOffset=(p-100)*100L; label.setText(String.format(Locale.US,"Offset %+.1f s",subOffset/1000f)); } }
      public void onStartTrackingTouch(SeekBar b){} public void onStopTrackingTouch(SeekBar b){} });
    // The offset applies only to loaded files; embedded cues ignore it.
    box.addView(tv(subs==null?"Load a subtitle file to adjust its timing.":"Positive values show lines earlier.",12,PopupGlass.muted(this)));
    // "Reset" sets the offset back to 0.
    dlg().setTitle("Subtitle timing").setView(box).setPositiveButton("Done",null).setNeutralButton("Reset",(d,w)->subOffset=0).show(); }
  /** Reads a picked subtitle file off the main thread; the cues belong to the item that was playing. */
  void loadSubs(Uri u){ String forKey=currentUri(); if(forKey==null)return; flash("Loading subtitles");
    // Reads and parses off the main thread; any exception leaves the cues null, which is reported
    // as unreadable.
    new Thread(()->{ List<SubParser.Cue> c=null; try(InputStream in=getContentResolver().openInputStream(u)){ c=SubParser.parse(new String(SubtitleInput.read(in),StandardCharsets.UTF_8)); }catch(Exception ignored){}
      // The result is handled on the main thread, and nothing is done once the screen is
      // destroyed.
      List<SubParser.Cue> cues=c; h.post(()->{ if(isDestroyed())return; if(cues==null){ toast("Subtitle file could not be read"); return; } if(cues.isEmpty()){ toast("No subtitle lines found"); return; }
        // Cues for an item that is no longer playing are dropped silently; new cues start with
        // zero offset.
        if(!forKey.equals(currentUri()))return; subs=cues; subOffset=0; toast(cues.size()+" subtitle lines loaded"); }); }).start(); }

  /**
   * Kept in the queue field so update refreshes it while it is shown.
   */
  void queueDlg(){ if(player==null)return; MediaQueueView q=new MediaQueueView(this,new MediaQueueView.Owner(){ public ExoPlayer player(){ return player; } public void options(int i){ upcomingMediaOptions(i); } });
    // The list is at least 160dp high, or half the screen height when that is more.
    queue=q; q.refresh(); FrameLayout f=new FrameLayout(this); f.addView(q,new FrameLayout.LayoutParams(-1,Math.max(dp(160),getResources().getDisplayMetrics().heightPixels/2)));
    dlg().setTitle("Playback queue ("+player.getMediaItemCount()+")").setView(f).setPositiveButton("Close",null).show(); }
  /**
   * Rows for one queue item, handled by compactSheetTapped.
   */
  void upcomingMediaOptions(int index){ compactSheet("Upcoming media options",index,Arrays.asList("Play now","Play next","Remove from queue")); }
  /** Action list for one queue item; rows act only while the queue still holds the item where it was. */
  void compactSheet(String heading,int index,List<String> actions){ ExoPlayer p=player; if(p==null||index<0||index>=p.getMediaItemCount())return; MediaItem item=p.getMediaItemAt(index);
    // An item without a title is shown by its place in the queue, such as "Media 3".
    LinearLayout box=box(); box.addView(tv(displayName(item.mediaMetadata.title==null?"Media "+(index+1):item.mediaMetadata.title.toString()),13,PopupGlass.muted(this)));
    AlertDialog d=dlg().setTitle(heading).setView(box).setNegativeButton("Close",null).create(); ArrayList<View> rows=new ArrayList<>();
    for(String a:actions){ TextView r=tv(a,15,PopupGlass.text(this)); r.setGravity(Gravity.CENTER_VERTICAL); r.setMinHeight(dp(48)); PopupGlass.row(r); rows.add(r); box.addView(r,new LinearLayout.LayoutParams(-1,-2)); }
    // The open time and the queue length are captured so compactSheetTapped can reject early taps
    // and a changed queue.
    long opened=SystemClock.uptimeMillis(); int count=p.getMediaItemCount();
    for(int i=0;i<rows.size();i++)rows.get(i).setOnClickListener(new PlayerSheetRowClick(this,d,p,opened,item,index,actions.get(i),rows,count)); d.show(); }
  /**
   * Each row carries the snapshot taken when the sheet opened.
   */
  void compactSheetTapped(AlertDialog d,ExoPlayer p,long opened,MediaItem item,int index,String action,List rows,int count,View v){
    // Taps in the first 300 ms belong to the long press that opened the sheet.
    if(SystemClock.uptimeMillis()-opened<300)return; for(Object r:rows)((View)r).setEnabled(false); d.dismiss();
    // The engine, the length and the item at index must all still match the snapshot; otherwise
    // nothing is done.
    if(p!=player||p.getMediaItemCount()!=count||index>=count||p.getMediaItemAt(index)!=item){ toast("Queue changed. Open it again."); return; }
    // "Play next" moves the item to just after cur, which shifts by one when the moved item sat
    // before it. With cur 4, item 2 goes to slot 4, and item 7 goes to slot 5.
    int cur=p.getCurrentMediaItemIndex();
    // The current item is saved first; the picked item starts at its resume point.
    if("Play now".equals(action)){ saveHist(); p.seekTo(index,item.localConfiguration==null?0:resumeAt(item.localConfiguration.uri.toString())); p.play(); }
    else if("Play next".equals(action)){ if(index!=cur){ p.moveMediaItem(index,index<cur?cur:cur+1); toast("Plays next"); } }
    else if("Remove from queue".equals(action)){ if(count==1){ toast("The only item can't be removed"); return; } if(index==cur)saveHist(); p.removeMediaItem(index); }
    // The queue view shows the new order, and the controls stay up.
    if(queue!=null)queue.refresh(); kick(); }

  /**
   * Remaining time is rounded up to whole minutes (61000 ms gives 2). One-element arrays let the
   * listeners and chips change these values.
   */
  void sleepDlg(){ LinearLayout box=box(); long rem=PlayerSleepTimer.remaining(SystemClock.elapsedRealtime()); int[] chosen={(int)((rem+59999)/60000)}; boolean[] atEnd={PlayerSleepTimer.endOfMedia};
    // The bar spans 0..180 minutes.
    TextView state=tv("",15,PopupGlass.text(this)); box.addView(state); SeekBar bar=new SeekBar(this); bar.setMax(180); bar.setProgress(chosen[0]);
    // The state line prefers end-of-media, then minutes, then "Off".
    Runnable refresh=()->state.setText(atEnd[0]?"Stops at the end of this media":chosen[0]>0?"Stops after "+chosen[0]+" min":"Off"); refresh.run();
    // Dragging the bar cancels an end-of-media choice.
    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ public void onProgressChanged(SeekBar b,int p,boolean u){ if(u){ chosen[0]=p; atEnd[0]=false; refresh.run(); } }
      public void onStartTrackingTouch(SeekBar b){} public void onStopTrackingTouch(SeekBar b){} });
    HorizontalScrollView hs=new HorizontalScrollView(this); LinearLayout chips=new LinearLayout(this); hs.addView(chips);
    // Preset chips: 0 is off and -1 means the end of the media.
    for(int m:new int[]{0,15,30,45,60,90,-1}){ TextView c=tv(m==0?"Off":m<0?"End of media":m+" min",14,PopupGlass.text(this)); c.setGravity(Gravity.CENTER); c.setMinHeight(dp(48)); c.setPadding(dp(12),0,dp(12),0);
      // sleepPresetPicked sets the choice, moves the bar and refreshes the state line.
      c.setBackground(PopupGlass.card(this,false)); Runnable pick=new PlayerSleepPresetPick(chosen,m,atEnd,bar,refresh); c.setOnClickListener(x->pick.run()); TapFeedback.apply(c);
      LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,dp(48)); lp.rightMargin=dp(6); chips.addView(c,lp); }
    box.addView(hs); box.addView(bar,new LinearLayout.LayoutParams(-1,dp(48)));
    // Nothing changes until "Set": end-of-media wins, then a positive minute count; otherwise the
    // timer is cleared.
    dlg().setTitle("Sleep timer").setView(box).setPositiveButton("Set",(d,w)->{ if(atEnd[0]){ PlayerSleepTimer.atEnd(); toast("Playback stops at the end of this media"); }
        else if(chosen[0]>0){ PlayerSleepTimer.after(SystemClock.elapsedRealtime(),chosen[0]); toast("Playback stops in "+chosen[0]+" min"); } else { PlayerSleepTimer.clear(); toast("Sleep timer off"); } })
      .setNegativeButton("Cancel",null).show(); }
  /** A preset chip: minutes below 0 mean the end of the media, 0 means off. */
  static void sleepPresetPicked(int[] chosen,int minutes,boolean[] atEnd,SeekBar bar,Runnable after){ atEnd[0]=minutes<0; chosen[0]=Math.max(0,minutes); bar.setProgress(chosen[0]); after.run(); }

  /**
   * Does nothing when no engine is attached.
   */
  void equalizerDlg(){ if(player!=null)PlayerEqualizerUi.show(this); }
  /**
   * Row index times 3 gives the gain: row 2 is +6 dB, row 0 is off.
   */
  void boostDlg(){ String[] o={"Off","+3 dB","+6 dB","+9 dB","+12 dB"};
    dlg().setTitle("Audio boost").setItems(o,(d,w)->{ float db=w*3f;
      // Boost cannot be turned on while the installed effects panel is selected; turning it off
      // always works.
      if(db>0&&optionalEffects.state.external){ toast("Installed sound-effects panel is selected"); return; }
      // Boost is refused while any optional effect is on.
      if(db>0&&optionalEffects.active()){ toast("Turn Bass, Virtualizer and PRE off before Audio boost"); return; }
      // The gain is persisted as plBoost, which open restores for later engines.
      boostDb=db; sp.edit().putFloat("plBoost",db).apply(); applyBoost(); flash(o[w]); }).show(); }
  /** LoudnessEnhancer on the engine's session at boostDb; left off while the installed panel is selected. */
  void applyBoost(){ if(player==null)return; int s=player.getAudioSessionId(); if(boost!=null&&(boostOwner!=player||boostSession!=s))releaseBoost();
    // With boost off, the installed panel selected or no session yet, an existing enhancer is only
    // disabled and kept for reuse.
    if(boostDb<=0||optionalEffects.state.external||s<=0){ if(boost!=null)try{ boost.setEnabled(false); }catch(RuntimeException ignored){} return; }
    // One enhancer per engine and session. The gain is set in millibels: 6 dB becomes 600.
    try{ if(boost==null){ boost=new LoudnessEnhancer(s); boostOwner=player; boostSession=s; } boost.setTargetGain(Math.round(boostDb*100)); boost.setEnabled(true); }
    catch(RuntimeException e){ releaseBoost(); boostDb=0; toast("Audio boost is not available on this device"); } }
  /**
   * Clears the owner and session so applyBoost builds a new enhancer next time.
   */
  void releaseBoost(){ if(boost!=null)try{ boost.release(); }catch(RuntimeException ignored){} boost=null; boostOwner=null; boostSession=0; }

  /**
   * Private playback never writes playlists, and an item without a uri cannot be added.
   */
  void addToPlaylist(){ if(privateSource){ toast("Playlists are off for private playback"); return; } if(currentUri()==null)return;
    // One row per saved playlist (untitled ones read "Playlist") plus a final "New playlist".
    JSONArray pls=new PlayHist(this).playlists(); String[] o=new String[pls.length()+1];
    for(int i=0;i<pls.length();i++){ JSONObject p=pls.optJSONObject(i); o[i]=p==null?"Playlist":p.optString("name","Playlist"); } o[pls.length()]="New playlist";
    dlg().setTitle("Add to playlist").setItems(o,(d,w)->playlistSelected(w)).setNegativeButton("Cancel",null).show(); }
  /** Adds the current item to playlist w, or to a new one when w is past the list. */
  void playlistSelected(int w){ String uri=currentUri(); if(uri==null||privateSource)return; String name=title(); PlayHist ph=new PlayHist(this); JSONArray pls=ph.playlists();
    // The entry stores the item's uri and title.
    try{ JSONObject entry=new JSONObject().put("uri",uri).put("name",name);
      // A row inside the list adds to that playlist, giving it an items array if it has none.
      if(w<pls.length()){ JSONObject p=pls.optJSONObject(w); if(p==null)return; JSONArray items=p.optJSONArray("items"); if(items==null){ items=new JSONArray(); p.put("items",items); }
        // The same uri is never added twice to one playlist.
        for(int i=0;i<items.length();i++)if(items.optJSONObject(i)!=null&&uri.equals(items.optJSONObject(i).optString("uri"))){ toast("Already in "+p.optString("name","Playlist")); return; }
        // Saves the whole list of playlists after adding.
        items.put(entry); ph.savePlaylists(pls); toast("Added to "+p.optString("name","Playlist")); return; }
    }catch(Exception e){ toast("Playlist could not be saved"); return; }
    // Past the list: ask for a name for a new playlist holding this item.
    EditText input=new EditText(this); input.setSingleLine(true); input.setHint("Playlist name"); LinearLayout box=box(); box.addView(input);
    // A blank name is numbered after the existing playlists: with two saved, it becomes "Playlist
    // 3".
    dlg().setTitle("New playlist").setView(box).setPositiveButton("Create",(d,x)->{ String n=input.getText().toString().trim(); if(n.isEmpty())n="Playlist "+(pls.length()+1);
      try{ pls.put(new JSONObject().put("name",n).put("items",new JSONArray().put(new JSONObject().put("uri",uri).put("name",name)))); ph.savePlaylists(pls); toast("Added to "+n); }
      catch(Exception e){ toast("Playlist could not be saved"); } }).setNegativeButton("Cancel",null).show(); }

  /**
   * Each submenu writes its setting at once.
   */
  void playerSettings(){ int hideMs=sp.getInt("plHideMs",3000);
    // Each row is a preference key, its label and its default ("1" on, "0" off).
    String[][] flags={{"plBg","Background play","1"},{"plResume","Resume where you left off","1"},{"gestures","Gestures","1"},{"gDouble","Double tap to skip","1"},{"gSeek","Swipe to seek","1"},
        {"gVol","Swipe for volume","1"},{"gBri","Swipe for brightness","1"},{"gLong","Hold for 2x speed","1"},{"plSafe","Basic player mode","0"}};
    // The timeout reads in seconds with a trailing ".0" removed: 3000 gives "3 s", and 0 gives
    // "Never".
    String[] o=new String[3+flags.length]; o[0]="Controls timeout: "+(hideMs<=0?"Never":hideMs/1000f+" s").replace(".0 s"," s"); o[1]="Default aspect ratio: "+ASPECTS[clamp(sp.getInt("plAspect",0),0,4)];
    o[2]="Seek step: "+sp.getInt("plSeek",10)+" s"; for(int i=0;i<flags.length;i++)o[3+i]=flags[i][1]+": "+(sp.getBoolean(flags[i][0],flags[i][2].equals("1"))?"On":"Off");
    dlg().setTitle("Media Player settings").setItems(o,(d,w)->{
      // 0 means never hide, which kick treats as no auto-hide.
      if(w==0){ int[] ms={2000,3000,5000,8000,0}; dlg().setTitle("Controls timeout").setItems(new String[]{"2 s","3 s","5 s","8 s","Never"},(x,i)->{ sp.edit().putInt("plHideMs",ms[i]).apply(); kick(); }).show(); }
      else if(w==1)dlg().setTitle("Default aspect ratio").setItems(ASPECTS,(x,i)->{ sp.edit().putInt("plAspect",i).apply(); aspect=i; fit(); }).show();
      else if(w==2){ int[] st={5,10,15,30}; dlg().setTitle("Seek step").setItems(new String[]{"5 s","10 s","15 s","30 s"},(x,i)->sp.edit().putInt("plSeek",st[i]).apply()).show(); }
      else { String[] f=flags[w-3]; boolean now=!sp.getBoolean(f[0],f[2].equals("1")); sp.edit().putBoolean(f[0],now).apply();
        // Basic player mode is read only in onCreate, so it applies from the next opened media.
        // The menu reopens to show the new value.
        if(f[0].equals("plSafe")&&now)toast("The basic player opens media from next time"); h.post(this::playerSettings); } })
      .setPositiveButton("Done",null).show(); }

  /** Hands the page's source token to MainActivity, which opens the quality sheet for it (single use). */
  void download(){ String u=currentUri(); if(privateSource||mediaSourceToken.isEmpty()||u==null)return; String token=mediaSourceToken; mediaSourceToken=""; syncHeld(); dl.setVisibility(View.GONE);
    // The token is cleared and the button hidden before MainActivity gets it, so it is used once;
    // the held fingerprint is updated to match.
    startActivity(new Intent(this,MainActivity.class).putExtra("playerDownloadToken",token).putExtra("playerDownloadSource",u).putExtra("playerDownloadTitle",title())
        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)); }

  @Override protected void onActivityResult(int rq,int rs,Intent data){ super.onActivityResult(rq,rs,data);
    // Only a successful pick with a Uri loads subtitles.
    if(rq==SUBTITLE_PICK&&rs==RESULT_OK&&data!=null&&data.getData()!=null)loadSubs(data.getData());
    // Back from the installed sound-effects panel: restore the full-screen state and the controls.
    else if(rq==PlayerSystemEffects.REQUEST){ immersive(); applyBoost(); kick(); } }
  /**
   * front is claimed again when the screen becomes visible. Any queued tick is removed before
   * posting, so only one loop runs.
   */
  @Override protected void onStart(){ super.onStart(); if(player==null)return; front=this; progressActive=true; h.removeCallbacks(tick); h.post(tick); }
  /**
   * Each resume restores the full-screen state and shows the controls.
   */
  @Override protected void onResume(){ super.onResume(); if(player!=null)front=this; immersive(); kick(); }
  /**
   * Saving here covers screens that are paused and never return.
   */
  @Override protected void onPause(){ super.onPause(); saveHist(); }
  /**
   * Stops the tick and saves before deciding whether playback may continue unseen.
   */
  @Override protected void onStop(){ super.onStop(); progressActive=false; h.removeCallbacks(tick); saveHist();
    // Without background play (always for private sources) playback pauses when the screen is no longer visible.
    if(player!=null&&!isChangingConfigurations()&&!PlaybackPrivacy.background(privateSource,sp.getBoolean("plBg",true)))player.pause();
    // A private screen dismisses its open dialogs as soon as it is no longer visible; a copy is
    // used because dismissal can change the weak set.
    if(privateSource)for(AlertDialog d:new ArrayList<>(privateDialogs))try{ d.dismiss(); }catch(RuntimeException ignored){} }
  /**
   * Regaining focus, for example after a dialog or the system shade, hides the bars again.
   */
  @Override public void onWindowFocusChanged(boolean has){ super.onWindowFocusChanged(has); if(has)immersive(); }
  /**
   * Back first collapses an expanded sheet, then the locked state swallows it, and only then does
   * the screen close.
   */
  @Override public void onBackPressed(){ if(history!=null&&history.collapse())return; if(library!=null&&library.collapse())return;
    // While locked, back only shows the unlock button.
    if(locked){ kick(); toast("Controls are locked. Tap the lock to unlock."); return; } super.onBackPressed(); }
  /**
   * All posted work and the marquee stop before the engine is let go.
   */
  @Override protected void onDestroy(){ h.removeCallbacksAndMessages(null); if(marquee!=null){ marquee.cancel(); marquee=null; } if(library!=null)library.close();
    // Every registered private dialog is dismissed, whatever the source.
    for(AlertDialog d:new ArrayList<>(privateDialogs))try{ d.dismiss(); }catch(RuntimeException ignored){}
    // The opening flag is cleared only when no other screen has taken over the engine.
    if(sp!=null&&(front==this||front==null))sp.edit().putBoolean("plOpening",false).apply();
    if(player!=null){ ExoPlayer p=player;
      // A playing engine stays held for the notification when background play is allowed; a recreated screen adopts it.
      if(p==held&&(isChangingConfigurations()||PlaybackPrivacy.background(privateSource,sp.getBoolean("plBg",true))&&p.isPlaying())){
        // The engine stays held for a rotation, or while it plays with background play allowed;
        // this screen only unhooks from it.
        saveHist(); p.removeListener(this); p.clearVideoSurfaceView(surface); player=null; releaseBoost();
        // For a real close the service keeps the kept engine in the notification; a recreated
        // screen adopts the engine instead.
        if(!isChangingConfigurations())try{ startService(new Intent(this,PlayService.class)); }catch(RuntimeException ignored){} }
      else drop(); }
    // front is cleared only if it still points here, so a screen that took over is not lost.
    if(front==this)front=null; Crash.endPrivatePlayback(this); super.onDestroy(); }
}
