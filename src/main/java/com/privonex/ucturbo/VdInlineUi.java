/*
 * Builds an inline media panel inside a given layout slot for media detected on a page, letting
 * the user pick a video source and then preview, analyze or download it. Every click first calls
 * valid with the tab, WebView, epoch and page captured when show ran, and clears or ignores the
 * action once that context is no longer current. A preview streams the source URL directly, or
 * runs a pair preview job that downloads and merges video and audio before playing the resulting
 * local file. Each preview captures previewGeneration, which paused and clear raise, so listeners
 * and watchers from an earlier preview do nothing. A static set of live panels lets
 * stopForRecovery pause all of them at once.
 */
package com.privonex.ucturbo;

import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

final class VdInlineUi {
 /**
  * The set holds its panels weakly, so a panel drops out once it is garbage collected; the
  * constructor adds each new panel.
  */
 static final Set<VdInlineUi> views=Collections.newSetFromMap(new WeakHashMap<>());
 static boolean recoveryBusy;
 /**
  * Pauses a copy of the set first, then reports false if any panel is still busy, which after
  * paused only happens when stopPlayback threw.
  */
 static boolean stopForRecovery(){ for(VdInlineUi v:new ArrayList<>(views))v.paused(); for(VdInlineUi v:views)if(v.playbackBusy)return false; return true; }
 final MainActivity activity; final LinearLayout slot; final BooleanSupplier attached;
 // previewGeneration is bumped on every stop so callbacks from an older preview are ignored.
 String preferred="video"; DlCore.Item pairPreview; long previewGeneration; boolean playbackBusy,active; Runnable playbackWatch; VideoView preview;
 VdInlineUi(MainActivity activity, LinearLayout slot, BooleanSupplier attached){this.activity=activity;this.slot=slot;this.attached=attached;views.add(this);}
 /**
  * Unlike paused, this also sets active to false, which makes valid fail for every callback still
  * pending, and it empties and hides the slot.
  */
 void clear(){if(pairPreview!=null){DlCore.stopNow(pairPreview,2);pairPreview=null;}previewGeneration++;playbackBusy=false;active=false;if(playbackWatch!=null){activity.ui.removeCallbacks(playbackWatch);playbackWatch=null;}if(preview!=null){try{preview.stopPlayback();}catch(RuntimeException ignored){}preview=null;}slot.removeAllViews();slot.setVisibility(View.GONE);}
 /**
  * Keeps the slot and active flag, so the panel can be used again; a failed stopPlayback leaves
  * playbackBusy true.
  */
 void paused(){if(pairPreview!=null){DlCore.stopNow(pairPreview,2);pairPreview=null;}previewGeneration++;playbackBusy=false;if(playbackWatch!=null){activity.ui.removeCallbacks(playbackWatch);playbackWatch=null;}if(preview!=null)try{preview.stopPlayback();}catch(RuntimeException ignored){playbackBusy=true;}}
 boolean valid(MainActivity.Tab tab,WebView web,long epoch,String page){return active&&!activity.privateWorldActive&&!tab.incognito&&attached.getAsBoolean()&&activity.mediaQuality().current(tab,web,epoch,page);}
 void showPreferred(String mode, List<DetectedMedia.Item> media, MainActivity.Tab tab, WebView web, long epoch, String page, String userAgent){preferred=mode;show(media,tab,web,epoch,page,userAgent);}
 /**
  * Rebuilds the slot from scratch and picks one of three layouts: photo-only sources, a list of
  * several video items, or the full panel for a single item.
  */
 void show(List<DetectedMedia.Item> media,MainActivity.Tab tab,WebView web,long epoch,String page,String userAgent){
  clear(); active=true; slot.setVisibility(View.VISIBLE);
  List<DetectedMedia.Item> direct=new ArrayList<>();
  // An item counts as direct if any of its options is not an image; the break stops one item from
  // being added twice.
  for(DetectedMedia.Item m:media)for(DetectedMedia.Option o:m.options)if(!"image".equals(o.kind)){direct.add(m);break;}
  if(direct.isEmpty()){slot.addView(VdTheme.text(activity,"Photo sources found",14));slot.addView(VdTheme.action(activity,"Review photo",true,()->{if(valid(tab,web,epoch,page)&&!media.isEmpty())VdPhotoUi.show(activity.mediaQuality(),media.get(0),tab,web,epoch,page,userAgent,false);}));return;}
  if(direct.size()>1){slot.addView(VdTheme.text(activity,"Media from this link",14));
   // Choosing an item calls show again with a one-item list, which ends up in the single-item
   // layout.
   for(DetectedMedia.Item item:direct)slot.addView(VdTheme.action(activity,item.title,false,()->{if(valid(tab,web,epoch,page))show(Collections.singletonList(item),tab,web,epoch,page,userAgent);}));return;}
  DetectedMedia.Item single=direct.get(0);
  // Single-element arrays let the click lambdas change the selection; sel holds an index into
  // single.options, starting at the first visible choice.
  int[] sel={0};List<Integer> choices=VdSheetOptions.visible(single,false); if(choices.isEmpty()){slot.addView(VdTheme.text(activity,"No supported video source",14));return;} sel[0]=choices.get(0);
  slot.addView(VdTheme.text(activity,"Fetched video",14));
  FrameLayout box=new FrameLayout(activity);box.setBackgroundColor(0xFF172C3E);
  VideoView v=new VideoView(activity);preview=v;box.addView(v,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER));
  TextView play=VdTheme.text(activity,"Tap to preview",14);play.setGravity(Gravity.CENTER);play.setTextColor(0xFFFFFFFF);box.addView(play,new FrameLayout.LayoutParams(-1,-1));slot.addView(box,new LinearLayout.LayoutParams(-1,activity.dp(165)));
  TextView title=VdTheme.text(activity,single.title,14);title.setTypeface(Typeface.DEFAULT_BOLD);title.setMaxLines(2);slot.addView(title);
  LinearLayout formats=new LinearLayout(activity);TextView video=VdTheme.text(activity,"Video",14);TextView mp3=VdTheme.text(activity,"MP3",14);video.setGravity(Gravity.CENTER);mp3.setGravity(Gravity.CENTER);formats.addView(video,new LinearLayout.LayoutParams(0,activity.dp(48),1));formats.addView(mp3,new LinearLayout.LayoutParams(0,activity.dp(48),1));slot.addView(formats);
  LinearLayout options=new LinearLayout(activity);options.setOrientation(LinearLayout.VERTICAL);slot.addView(options);
  boolean[] mp3Selected={"mp3".equals(preferred)};
  Runnable[] render={null};
  // Redraws the format highlight and the option rows; a row click and a finished analysis call it
  // again to show the new state.
  render[0]=()->{
   video.setBackground(VdPreviewUi.surface(activity,!mp3Selected[0]));mp3.setBackground(VdPreviewUi.surface(activity,mp3Selected[0]));
   options.removeAllViews();TextView state;
   if(mp3Selected[0]){options.addView(VdTheme.text(activity,"MP3 conversion unavailable",13));state=VdTheme.action(activity,"MP3 unavailable",false,()->{});state.setEnabled(false);state.setAlpha(.5f);}
   else{options.addView(VdTheme.text(activity,"Available video source",11));
    // Picking a row stops any running preview and brings back the play overlay, so the new source
    // has to be previewed again.
    for(final int i:choices){DetectedMedia.Option o=single.options.get(i);TextView row=VdTheme.text(activity,VdSheetOptions.quality(o)+" | "+VdSheetOptions.format(o)+"\n"+VdSheetOptions.size(o),13);row.setBackground(VdPreviewUi.surface(activity,i==sel[0]));row.setOnClickListener(x->{if(!valid(tab,web,epoch,page)){clear();return;}sel[0]=i;paused();play.setVisibility(View.VISIBLE);render[0].run();});options.addView(row);}
    options.addView(VdTheme.action(activity,"Analyze selected source",false,()->{if(valid(tab,web,epoch,page))activity.mediaQuality().analyze(single.options.get(sel[0]),tab,web,epoch,page,userAgent,false,()->{if(valid(tab,web,epoch,page))render[0].run();});}));
    // When the context is stale, the panel is cleared and the stale state is reported instead of
    // starting a download.
    options.addView(VdTheme.action(activity,"Review download",true,()->{if(valid(tab,web,epoch,page)){paused();activity.mediaQuality().startDownload(single,single.options.get(sel[0]),tab,web,epoch,page,userAgent,false,null);}else{clear();activity.mediaQuality().stale();}}));
    state=VdTheme.text(activity,"Network, save location and final confirmation follow.",11);}
   options.addView(state);};
  video.setOnClickListener(x->{if(valid(tab,web,epoch,page)){mp3Selected[0]=false;render[0].run();}});
  mp3.setOnClickListener(x->{if(valid(tab,web,epoch,page)){paused();mp3Selected[0]=true;render[0].run();}});
  // A probe item with networkMode 0 and the video downloader policy asks the engine whether
  // networking is allowed; a blocked network shows the block message, and an offline one with no
  // block shows Offline.
  play.setOnClickListener(x->{if(recoveryBusy){RabexToast.show(activity,"Preview recovery is busy",Toast.LENGTH_LONG);return;}if(!valid(tab,web,epoch,page)){clear();return;}DlCore.Item probe=new DlCore.Item();probe.networkMode=0;probe.videoDownloaderPolicy=true;DlEngine e=activity.dl().e;String block=e.networkBlock(probe);if(!e.online()||!block.isEmpty()){RabexToast.show(activity,block.isEmpty()?"Offline":block,Toast.LENGTH_LONG);return;}
   DetectedMedia.Option o=single.options.get(sel[0]);
   // Merge path: the dialog index is passed to the job as the network choice, and index 4 is
   // Cancel. gen is captured after paused raises the generation, so only this attempt's job
   // result, player listeners and 250 ms validity watch act.
   if(VdPairPreviewPolicy.needsMerge(o)){try{VdPublicPairPlan p=VdPairMediaSource.read(o);String[]m={"Any (Wi-Fi or mobile data)","Wi-Fi only","Mobile data only","5G only","Cancel"};activity.abItems("Prepare preview","Preview downloads the selected video and audio ("+o.reportedSize+" source bytes) into app storage, then merges them. No public file is saved. Working files stay in app storage if stopped.").setItems(m,(d,n)->{if(recoveryBusy||n==4||!valid(tab,web,epoch,page))return;paused();final long gen=previewGeneration;playbackBusy=true;play.setText("Preparing audio + video preview");pairPreview=VdPairPreviewJob.start(activity,p,n,()->gen==previewGeneration&&valid(tab,web,epoch,page),new VdPairPreviewJob.Result(){@Override public void ready(File file){if(gen!=previewGeneration||!valid(tab,web,epoch,page))return;pairPreview=null;v.setOnPreparedListener(player->{if(gen!=previewGeneration||!valid(tab,web,epoch,page))return;player.setLooping(false);v.start();play.setVisibility(View.GONE);});v.setOnErrorListener((player,what,extra)->{if(gen!=previewGeneration)return true;paused();play.setText("Merged preview unavailable");play.setVisibility(View.VISIBLE);return true;});v.setOnCompletionListener(player->{if(gen==previewGeneration){paused();play.setText("Replay preview");play.setVisibility(View.VISIBLE);}});playbackWatch=new Runnable(){@Override public void run(){if(gen!=previewGeneration)return;if(!valid(tab,web,epoch,page)){paused();play.setVisibility(View.VISIBLE);return;}activity.ui.postDelayed(this,250L);}};activity.ui.post(playbackWatch);v.setVideoPath(file.getAbsolutePath());}@Override public void unavailable(String message){if(gen==previewGeneration){pairPreview=null;playbackBusy=false;play.setText(message);play.setVisibility(View.VISIBLE);}}});}).show();}catch(IOException ex){play.setText("Selected preview source changed");}return;}
   // Direct path: the stream is requested with the page's user agent and the page itself as
   // Referer.
   java.util.Map<String,String>headers=new java.util.HashMap<>();headers.put("User-Agent",userAgent);headers.put("Referer",page);paused();
   final long gen=previewGeneration;playbackBusy=true;
   // The watch also stops playback when the device goes offline or the network becomes blocked
   // during streaming; a RuntimeException while setting up the player ends in the same unavailable
   // message.
   try{v.setOnPreparedListener(player->{if(gen!=previewGeneration)return;if(valid(tab,web,epoch,page)){player.setLooping(false);v.start();play.setVisibility(View.GONE);}else{clear();}});v.setOnErrorListener((player,what,extra)->{if(gen!=previewGeneration)return true;paused();if(valid(tab,web,epoch,page)){play.setText("Preview unavailable. Review source.");play.setVisibility(View.VISIBLE);}return true;});v.setOnCompletionListener(player->{if(gen!=previewGeneration)return;paused();play.setText("Replay preview");play.setVisibility(View.VISIBLE);});playbackWatch=new Runnable(){@Override public void run(){if(gen!=previewGeneration)return;if(!valid(tab,web,epoch,page)){paused();play.setVisibility(View.VISIBLE);return;}if(e.online()&&e.networkBlock(probe).isEmpty()){activity.ui.postDelayed(this,250);return;}paused();play.setVisibility(View.VISIBLE);}};activity.ui.post(playbackWatch);v.setVideoURI(Uri.parse(o.url),headers);}catch(RuntimeException ignored){paused();play.setText("Preview unavailable. Review source.");}});
  // Draws the option list for the first time, using the format taken from preferred.
  render[0].run();
 }
}
