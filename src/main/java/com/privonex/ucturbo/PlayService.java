/*
 * Keeps a foreground media-playback service showing a media notification and MediaSession for
 * whichever player engine PlayerActivity.notificationEngine() returns. Each start intent goes
 * through cmd(), which applies a toggle, next, prev or stop action, creates the session once,
 * refreshes the notification and restarts a one-second tick. updateNotification rebuilds the
 * session state and metadata, the channel, the return intent and the action buttons, then calls
 * startForeground. The service stops itself when there is no engine, when the engine is the held
 * private one, on stop, or after recording a RuntimeException during a refresh.
 */
package com.privonex.ucturbo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

public class PlayService extends Service {
  static final String CHANNEL_ID="uct_play";
  /**
   * Set at the end of cmd and cleared in onDestroy only if it still points at this instance.
   */
  static PlayService active;
  MediaSession mediaSession; Handler handler=new Handler(Looper.getMainLooper());
  /**
   * Reschedules itself every second while an engine exists; with no engine it stops the service,
   * which ends the chain.
   */
  final Runnable tick=new Runnable(){ @Override public void run(){
    try{ if(commandPlayer()==null){ stopForeground(true); stopSelf(); return; }
      updateNotification(); handler.postDelayed(this,1000);
    }catch(RuntimeException e){
      CrashFacts.java(PlayService.this,e,Thread.currentThread()); Crash.record(PlayService.this,"service",e);
      stopForeground(true); stopSelf(); } } };
  /**
   * Returns null, so the service cannot be bound and is driven only by start intents.
   */
  @Override public IBinder onBind(Intent intent){return null;}

  /** Consume playback intents; any failure is recorded and the service stops. */
  @Override public int onStartCommand(Intent intent,int f,int id){
    // Catches Throwable so any failure, not only runtime ones, is recorded before stopping;
    // START_NOT_STICKY keeps the system from restarting the service with a null intent.
    try{return cmd(intent);}
    catch(Throwable e){ CrashFacts.java(this,e,Thread.currentThread());
      Crash.record(this,"service",e); try{stopForeground(true);}catch(Throwable ignore){}
      stopSelf(); return START_NOT_STICKY; } }

  /** Handle the media-session command for the current foreground or held engine. */
  int cmd(Intent intent){
    String action=intent==null?null:intent.getAction(); ExoPlayer service=PlayerActivity.notificationEngine();
    // A held engine flagged private is paused and its session metadata blanked rather than shown,
    // and the service stops.
    if(service!=null && service==PlayerActivity.held && PlayerActivity.heldPrivate){
      service.pause(); if(mediaSession!=null){mediaSession.setMetadata(new MediaMetadata.Builder().build());mediaSession.setActive(false);}
      stopForeground(true); stopSelf(); return START_NOT_STICKY; }
    // Stop clears the sleep timer. If a front activity plays this engine, it saves its history, is
    // detached and finishes. If the engine is the held one, every held static field is reset. The
    // engine is then forgotten and released.
    if("stop".equals(action)){ PlayerSleepTimer.clear(); PlayerActivity front=PlayerActivity.front;
      if(service!=null){ if(front!=null&&front.player==service){front.saveHist();front.player=null;
          front.progressActive=false;front.h.removeCallbacksAndMessages(null);
          service.removeListener(front);front.finish();}
        if(PlayerActivity.held==service){PlayerActivity.held=null;PlayerActivity.heldPrivate=false;
          PlayerActivity.heldTitle="";PlayerActivity.heldFingerprint="";PlayerActivity.heldUris=null;PlayerActivity.heldNames=null;
          PlayerActivity.heldUa="";PlayerActivity.heldReferer="";PlayerActivity.heldSourceToken="";}
        PlayerActivity.forgetEngine(service);service.release();}
      stopForeground(true); stopSelf(); return START_NOT_STICKY; }
    // Every other action needs an engine.
    if(service==null){stopForeground(true);stopSelf();return START_NOT_STICKY;}
    if("toggle".equals(action)){ if(service.isPlaying()) service.pause(); else service.play(); }
    else if("next".equals(action)&&service.hasNextMediaItem()) service.seekToNextMediaItem();
    else if("prev".equals(action)) { if(service.hasPreviousMediaItem()) service.seekToPreviousMediaItem(); else service.seekTo(0); }
    // The session is created once per service instance. Its callbacks look up the engine on each
    // call instead of keeping the one from this intent, and onStop re-enters cmd with a stop
    // action.
    if(mediaSession==null){ mediaSession=new MediaSession(this,"UCTurbo"); mediaSession.setActive(true);
      mediaSession.setCallback(new MediaSession.Callback(){ public void onPlay(){ ExoPlayer p=commandPlayer(); if(p!=null){p.play();updateNotification();} } public void onPause(){ ExoPlayer p=commandPlayer(); if(p!=null){p.pause();updateNotification();} } public void onStop(){ cmd(new Intent().setAction("stop")); } public void onSkipToNext(){ ExoPlayer p=commandPlayer(); if(p!=null&&p.hasNextMediaItem())p.seekToNextMediaItem(); updateNotification(); }
        public void onSkipToPrevious(){ ExoPlayer p=commandPlayer(); if(p!=null){ if(p.hasPreviousMediaItem())p.seekToPreviousMediaItem(); else p.seekTo(0); } updateNotification(); }
        // Seeks are clamped against the duration and skipped for items that cannot be seeked.
        public void onSeekTo(long position){ ExoPlayer p=commandPlayer(); if(p!=null&&p.isCurrentMediaItemSeekable())p.seekTo(PlayerPositionState.clampSeek(position,p.getDuration())); updateNotification(); } }); }
    // removeCallbacks runs first so repeated start intents still leave only one tick chain.
    active=this; updateNotification(); handler.removeCallbacks(tick); handler.postDelayed(tick,1000); return START_NOT_STICKY; }

  /** Return the engine that drives the notification controls. */
  ExoPlayer commandPlayer(){ return PlayerActivity.notificationEngine(); }

  void refresh(){try{
    // The session check avoids building a notification before cmd has created the session.
    if(commandPlayer()==null){stopForeground(true);stopSelf();return;}
    if(mediaSession!=null) updateNotification();
  }catch(RuntimeException e){
    CrashFacts.java(this,e,Thread.currentThread());Crash.record(this,"service",e);
    stopForeground(true);stopSelf();}}
  /**
   * Each action gets its own request code (1 to 4), so FLAG_UPDATE_CURRENT replaces extras only
   * within that action's PendingIntent.
   */
  PendingIntent pendingIntent(String action,int requestCode){ Intent i=new Intent(this,PlayService.class).setAction(action);
    return PendingIntent.getService(this,requestCode,i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); }

  /** Rebuild the foreground-service notification / media session for the current state. */
  @SuppressWarnings("deprecation") void updateNotification(){ ExoPlayer player=PlayerActivity.notificationEngine();
    if(player==null) return;
    // Repeats the private-held check from cmd, since the engine can change between ticks.
    if(player==PlayerActivity.held && PlayerActivity.heldPrivate){player.pause();
      if(mediaSession!=null){mediaSession.setMetadata(new MediaMetadata.Builder().build());mediaSession.setActive(false);}
      stopForeground(true);stopSelf();return;}
    // An expired sleep timer pauses playback before the state below is read, so the notification
    // shows paused.
    if(PlayerSleepTimer.expired(SystemClock.elapsedRealtime(),
        player.getPlaybackState()==Player.STATE_ENDED))player.pause();
    boolean playing=player.isPlaying();
    // Skip-to-next is offered only when a next item exists; while paused the speed is 0, so
    // controllers don't advance the position.
    mediaSession.setPlaybackState(new PlaybackState.Builder()
      .setActions(PlaybackState.ACTION_PLAY|PlaybackState.ACTION_PAUSE
        |PlaybackState.ACTION_PLAY_PAUSE|PlaybackState.ACTION_SEEK_TO
        |(player.hasNextMediaItem()? PlaybackState.ACTION_SKIP_TO_NEXT:0)
        | PlaybackState.ACTION_SKIP_TO_PREVIOUS|PlaybackState.ACTION_STOP)
      .setState(playing?PlaybackState.STATE_PLAYING:PlaybackState.STATE_PAUSED, player.getCurrentPosition(), playing?player.getPlaybackParameters().speed:0f).build());
    CharSequence title=player.getCurrentMediaItem()!=null&&player.getCurrentMediaItem().mediaMetadata.title!=null?player.getCurrentMediaItem().mediaMetadata.title:"Rabex Browser";
    mediaSession.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE,title.toString()).putLong(MediaMetadata.METADATA_KEY_DURATION,Math.max(0,player.getDuration())).build());
    if(Build.VERSION.SDK_INT>=26){ NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE); if(nm.getNotificationChannel(CHANNEL_ID)==null) nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,"Background playback",NotificationManager.IMPORTANCE_LOW)); }
    Notification.Builder b=Build.VERSION.SDK_INT>=26?new Notification.Builder(this,CHANNEL_ID):new Notification.Builder(this);
    // The return intent uses the front activity's playlist and headers when that activity shows
    // this engine non-privately. Otherwise it uses the held values, or else a one-item list from
    // the current item's URI or the held title.
    PlayerActivity front=PlayerActivity.front; boolean currentFront=front!=null&&front.player==player&&!front.privateSource;
    String[] uris=currentFront?front.uris:(PlayerActivity.heldUris!=null?PlayerActivity.heldUris:
        new String[]{player.getCurrentMediaItem()!=null&&player.getCurrentMediaItem().localConfiguration!=null?player.getCurrentMediaItem().localConfiguration.uri.toString():PlayerActivity.heldTitle});
    String[] names=currentFront?front.names:(PlayerActivity.heldNames!=null?PlayerActivity.heldNames:new String[]{title.toString()});
    // The index is clamped into the URI range, e.g. item index 4 with 3 URIs gives 2;
    // privateSource is forced to false.
    Intent ret=new Intent(this,PlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        .putExtra("uris",uris).putExtra("names",names).putExtra("index",Math.max(0,Math.min(uris.length-1,player.getCurrentMediaItemIndex())))
        .putExtra("ua",currentFront?front.ua:PlayerActivity.heldUa).putExtra("referer",currentFront?front.referer:PlayerActivity.heldReferer)
        .putExtra("mediaSourceToken",currentFront?front.mediaSourceToken:PlayerActivity.heldSourceToken)
        .putExtra("privateSource",false).putExtra("notificationReturn",true);
    // The compact view shows the first three actions: previous, play or pause, and next.
    b.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(title).setContentText("Rabex Browser player").setOngoing(playing)
     .setContentIntent(PendingIntent.getActivity(this,9,ret,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE))
     .addAction(android.R.drawable.ic_media_previous,"Previous",pendingIntent("prev",1))
     .addAction(playing?android.R.drawable.ic_media_pause:android.R.drawable.ic_media_play,playing?"Pause":"Play",pendingIntent("toggle",2))
     .addAction(android.R.drawable.ic_media_next,"Next",pendingIntent("next",3)).addAction(android.R.drawable.ic_menu_close_clear_cancel,"Stop",pendingIntent("stop",4))
     .setStyle(new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0,1,2));
    // The notification passes through NotificationCenter.redact before startForeground; on API 29
    // and up the media-playback service type is also declared.
    Notification built=NotificationCenter.redact(this,b,CHANNEL_ID).build(); if(Build.VERSION.SDK_INT>=29) startForeground(7002,built,ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK); else startForeground(7002,built);
  }
  /**
   * Releases the session and drops pending ticks so no callback runs on a destroyed service.
   */
  @Override public void onDestroy(){ if(active==this)active=null; stopForeground(true); handler.removeCallbacksAndMessages(null); if(mediaSession!=null){mediaSession.release();mediaSession=null;} super.onDestroy(); }
}
