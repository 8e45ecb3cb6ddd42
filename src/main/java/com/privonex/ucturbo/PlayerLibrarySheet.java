/*
 * Shows a bottom sheet that lists device songs, videos, their folders or saved playlists above a
 * fixed now-playing bar, and passes play, seek, play/pause and add-to-playlist actions to its
 * Owner. Drags on the header move the sheet between collapsed (fraction 0) and expanded (fraction
 * 1) through setFraction, and snap animates the release. load queries MediaStore on a worker
 * thread into loaded, renderLoaded filters that into rows, and the adapter draws rows. An epoch
 * counter lets queued results see they are stale, and close stops all pending work.
 */
package com.privonex.ucturbo;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlayerLibrarySheet extends FrameLayout {
    /**
     * Host callbacks; a true privateMedia blocks media loading, playlist listing and row taps.
     */
    interface Owner { boolean privateMedia(); void play(Uri uri, String title); void playlist(); void toggle(); void seek(long ms); }
    /**
     * One row: a playable track, or a collection that is a playlist when playlist is set and a
     * folder otherwise; display caches the adapter's two-line label.
     */
    static final class Item { boolean collection; Uri uri; String name; long duration; JSONArray playlist; String folder; String display; }
    /**
     * The handler brings worker results back to the main thread, where rows and views are touched.
     */
    final Activity activity; final Owner owner; final Handler ui = new Handler(Looper.getMainLooper());
    final ExecutorService worker = Executors.newSingleThreadExecutor(); final LinearLayout panel = new LinearLayout(getContext());
    final ListView list = new ListView(getContext()); TextView status, now, position, pause, pullHint, arrow; SeekBar progress;
    /**
     * fraction runs from 0 collapsed to 1 expanded; start and downY hold it and the raw finger Y
     * at touch down. browse is "media", "folders" or "playlists", and epoch rises on each load,
     * playlist view and close.
     */
    float start, downY, fraction; boolean audio = true, closed, draggingSeek; String browse = "media", folderFilter; long duration; ValueAnimator sheetAnimation; int epoch;
    /**
     * loaded keeps the last query result; rows is what the list shows, rebuilt from loaded or a
     * playlist.
     */
    final ArrayList<Item> rows = new ArrayList<>(); ArrayList<Item> loaded = new ArrayList<>(); CancellationSignal queryCancel;
    final BaseAdapter adapter = new BaseAdapter() {
        public int getCount() { return rows.size(); } public Object getItem(int p) { return rows.get(p); } public long getItemId(int p) { return p; }
        // A recycled row is reused only if it is a LinearLayout, and its children are cleared
        // because only some rows carry artwork.
        public View getView(int p, View view, ViewGroup parent) { LinearLayout row = view instanceof LinearLayout ? (LinearLayout) view : new LinearLayout(getContext()); row.removeAllViews(); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(10), 0, dp(10), 0); Item item = rows.get(p);
            // Built once per item and cached; collections show a fixed second line instead of a
            // duration.
            if (item.display == null) item.display = PlayerActivity.displayName(item.name) + "\n" + (item.collection ? "Open collection" : PlayHist.time(item.duration));
            // Artwork goes only on track rows while songs are shown.
            if (audio && !item.collection) { ImageView art = new ImageView(getContext()); art.setImageDrawable(FeatureTheme.audioArtwork(getContext(), true)); art.setScaleType(ImageView.ScaleType.FIT_XY); art.setContentDescription("Music track");
                LinearLayout.LayoutParams artLp = new LinearLayout.LayoutParams(dp(40), dp(36)); artLp.rightMargin = dp(10); row.addView(art, artLp); }
            TextView label = text(item.display, 14); label.setMinHeight(dp(64)); label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END); label.setBackground(null); row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            row.setMinimumHeight(dp(64)); return row; }};
    /**
     * Builds handle, header, tabs, status and list in the panel, then the player bar over its
     * bottom, and finally loads songs, the default view.
     */
    PlayerLibrarySheet(Activity activity, Owner owner) { super(activity); this.activity = activity; this.owner = owner; setClipChildren(true);
        panel.setOrientation(LinearLayout.VERTICAL); panel.setBackground(MediaGlass.surfaceRounded(activity)); addView(panel, new LayoutParams(-1,-1));
        LinearLayout handle = new LinearLayout(activity); handle.setOrientation(LinearLayout.VERTICAL); handle.setGravity(Gravity.CENTER); View grip = new View(activity); GradientDrawable gripBg = new GradientDrawable(); gripBg.setColor(PopupGlass.muted(activity)); gripBg.setCornerRadius(dp(3)); grip.setBackground(gripBg);
        LinearLayout.LayoutParams gripLp = new LinearLayout.LayoutParams(dp(44),dp(4)); gripLp.topMargin = dp(6); handle.addView(grip, gripLp); pullHint = text("Pull up to open", 11); pullHint.setMinHeight(dp(20)); pullHint.setGravity(Gravity.CENTER); pullHint.setPadding(0,0,0,0); handle.addView(pullHint, new LinearLayout.LayoutParams(-1,dp(20))); panel.addView(handle, new LinearLayout.LayoutParams(-1,dp(32)));
        // The arrow snaps to the end opposite the nearer one, e.g. fraction 0.6 goes to 0.
        LinearLayout head = new LinearLayout(activity); head.setGravity(Gravity.CENTER_VERTICAL); TextView title=text("Library", 16); head.addView(title,new LinearLayout.LayoutParams(0,dp(56),1)); IconView add=new IconView(activity,"playlist",-16222001); add.setPadding(dp(14),dp(14),dp(14),dp(14)); add.setContentDescription("Add current media to playlist"); add.setOnClickListener(v->owner.playlist()); head.addView(add,new LinearLayout.LayoutParams(dp(48),dp(56))); arrow=text("⌃",24); arrow.setGravity(Gravity.CENTER); arrow.setContentDescription("Expand Library"); arrow.setOnClickListener(v->snap(fraction > .5f?0:1)); head.addView(arrow,new LinearLayout.LayoutParams(dp(56),dp(56))); panel.addView(head);
        // Moving up raises fraction by distance over the hidden travel, height minus 168dp: with
        // 1500px of travel, a 300px drag from 0 gives 0.2. A release within 6dp counts as a tap
        // and toggles around 0.5; a real drag opens past 0.35, so 0.4 opens. Cancel settles on the
        // nearer end. Touch down stops a running snap so dragging starts from the current spot.
        View.OnTouchListener drag = (v, e) -> { switch(e.getActionMasked()) { case MotionEvent.ACTION_DOWN:{ if(sheetAnimation!=null)sheetAnimation.cancel(); downY=e.getRawY(); start=fraction; return true; } case MotionEvent.ACTION_MOVE: setFraction(start + (downY-e.getRawY())/Math.max(1,getHeight()-dp(168))); return true; case MotionEvent.ACTION_UP:{ boolean tap=Math.abs(e.getRawY()-downY)<dp(6); snap((tap?fraction>.5f:!(fraction>.35f))?0:1); return true; } case MotionEvent.ACTION_CANCEL:{ snap(fraction>.5f?1:0); return true; } } return false; };
        head.setOnTouchListener(drag); title.setOnTouchListener(drag); handle.setOnTouchListener(drag); grip.setOnTouchListener(drag); pullHint.setOnTouchListener(drag);
        // Every tab clears the folder filter. Folders leaves audio unchanged, so it groups songs
        // or videos by whichever tab was used last.
        LinearLayout tabs = new LinearLayout(activity); String[] labels = {"Videos", "Songs", "Folders", "Playlists"}; for(String label:labels){TextView t=text(label,14);t.setGravity(Gravity.CENTER);tabs.addView(t,new LinearLayout.LayoutParams(0,dp(48),1));t.setOnClickListener(v->{folderFilter=null;if(label.equals("Playlists")){browse="playlists";showPlaylists();}else{browse=label.equals("Folders")?"folders":"media";if(!label.equals("Folders"))audio=label.equals("Songs");load();}});} panel.addView(tabs);
        // Taps are ignored in private mode, after close, or for an out-of-range position. A
        // playlist replaces the rows in place with only its content: and file: entries; a folder
        // sets the filter and re-renders from loaded with no new query.
        status=text("",12); status.setTextColor(PopupGlass.muted(getContext())); panel.addView(status,new LinearLayout.LayoutParams(-1,dp(48))); list.setScrollingCacheEnabled(false); list.setSmoothScrollbarEnabled(true); list.setDivider(null); TapFeedback.tree(list); list.setBackgroundColor(Color.TRANSPARENT); list.setAdapter(adapter); list.setOnItemClickListener((AdapterView<?> parent, View row, int p, long id) -> { if(owner.privateMedia()||closed||p<0||p>=rows.size())return; Item i=rows.get(p); if(i.collection){ if(i.playlist!=null){ rows.clear(); for(int k=0;k<i.playlist.length();k++){JSONObject entry=i.playlist.optJSONObject(k); if(entry==null)continue; String raw=entry.optString("uri"); if(raw.startsWith("content:")||raw.startsWith("file:")){Item one=new Item(); one.uri=Uri.parse(raw); one.name=entry.optString("name","Media"); rows.add(one);}} adapter.notifyDataSetChanged(); status.setText(i.name+" · local media only"); } else { folderFilter = i.folder; renderLoaded(); } return; } owner.play(i.uri,i.name); }); panel.addView(list,new LinearLayout.LayoutParams(-1,0,1));
        // Relayout reapplies fraction because the hidden travel depends on height, and the list's
        // 80dp bottom margin keeps its last rows above the player bar. Releasing the seek thumb
        // seeks to progress*duration/100000, e.g. 50000 of a 200000 ms track gives 100000 ms, but
        // not after close or without a positive duration.
        addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->setFraction(fraction)); LinearLayout player=new LinearLayout(activity); player.setOrientation(LinearLayout.VERTICAL); player.setBackground(MediaGlass.surfaceRounded(activity)); progress=new SeekBar(activity); progress.setMax(100000); progress.setContentDescription("Current media playback position");progress.setProgressTintList(ColorStateList.valueOf(-16221953)); LinearLayout top=new LinearLayout(activity); now=text("",13); now.setSingleLine(true); now.setEllipsize(TextUtils.TruncateAt.END); top.addView(now,new LinearLayout.LayoutParams(0,dp(48),1)); position=text("",11); top.addView(position); pause=text("Pause",13); pause.setOnClickListener(v->owner.toggle()); top.addView(pause); player.addView(top); player.addView(progress,new LinearLayout.LayoutParams(-1,dp(32))); addView(player,new LayoutParams(-1,dp(80),Gravity.BOTTOM)); LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)list.getLayoutParams(); lp.bottomMargin=dp(80); list.setLayoutParams(lp); progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){Runnable commit=()->{ draggingSeek=false; if(!closed&&duration>0)owner.seek(progress.getProgress()*duration/100000);}; public void onProgressChanged(SeekBar s,int p,boolean u){}public void onStartTrackingTouch(SeekBar s){draggingSeek=true;}public void onStopTrackingTouch(SeekBar s){commit.run();}}); TapFeedback.watch(this); load(); }
    /**
     * dp rounds to the nearest pixel, e.g. 10dp at density 2.75 gives 28px.
     */
    int dp(float v){return (int)(v*getResources().getDisplayMetrics().density+.5f);} TextView text(String s,int sp){TextView t=new TextView(getContext());t.setText(s);t.setTextSize(sp);t.setTextColor(PopupGlass.text(getContext()));t.setGravity(Gravity.CENTER_VERTICAL);t.setPadding(dp(12),dp(4),dp(12),dp(4));t.setMinHeight(dp(48));return t;}
    // Touches that start above the sheet and above the bottom bar are not handled here.
    @Override public boolean dispatchTouchEvent(MotionEvent e){ if(e.getActionMasked()==MotionEvent.ACTION_DOWN&&e.getY()<panel.getTranslationY()&&e.getY()<getHeight()-dp(80))return false; return super.dispatchTouchEvent(e);}
    /**
     * Texts are replaced only when they differ. A duration of zero or less shows Live, disables
     * seeking and zeroes progress; otherwise progress scales to 0–100000, e.g. 30000 ms of 120000
     * gives 25000, and is left alone while the thumb is dragged.
     */
    void update(ExoPlayer player){if(player==null)return;String label=PlayerActivity.displayName(player.getMediaMetadata().title==null?"Current media":player.getMediaMetadata().title.toString());if(!label.contentEquals(now.getText()))now.setText(label);long p=player.getCurrentPosition();duration=player.getDuration();String time=PlayHist.time(p)+" / "+(duration>0?PlayHist.time(duration):"Live");if(!time.contentEquals(position.getText()))position.setText(time);String action=player.isPlaying()?"Pause":"Play";if(!action.contentEquals(pause.getText()))pause.setText(action);progress.setEnabled(player.isCurrentMediaItemSeekable()&&duration>0);if(!draggingSeek)progress.setProgress(duration>0?(int)(p*100000/duration):0);}
    /**
     * Clamps to 0–1 and shifts the panel down by hidden travel times 1 minus fraction, so 0 leaves
     * the top 168dp of the panel in view; labels flip at 0.5.
     */
    void setFraction(float f){fraction=Math.max(0,Math.min(1,f));float hidden=Math.max(0,getHeight()-dp(168));panel.setTranslationY(hidden*(1-fraction));pullHint.setText(fraction>.5f?"Pull down to close":"Pull up to open");arrow.setText(fraction>.5f?"⌄":"⌃");arrow.setContentDescription(fraction>.5f?"Collapse Library":"Expand Library");}
    /**
     * Animates from the current fraction over 220 ms, replacing any running animation; nothing
     * happens after close.
     */
    void snap(float target){if(closed)return;if(sheetAnimation!=null)sheetAnimation.cancel();ValueAnimator animator=ValueAnimator.ofFloat(fraction,target);sheetAnimation=animator;animator.setDuration(220);animator.addUpdateListener(v->setFraction((float)v.getAnimatedValue()));animator.start();}
    /**
     * With Folders and no filter, one collection row is made per distinct folder in first-seen
     * order, which follows the newest-first query; otherwise loaded items are listed, limited to
     * the filtered folder if set.
     */
    void renderLoaded(){rows.clear();if(browse.equals("folders")&&folderFilter==null){LinkedHashSet<String>folders=new LinkedHashSet<>();for(Item i:loaded)folders.add(i.folder);for(String f:folders){Item folder=new Item();folder.collection=true;folder.folder=f;folder.name=MediaLibraryPolicy.leaf(f);rows.add(folder);}}else for(Item i:loaded){if(folderFilter==null||folderFilter.equals(i.folder))rows.add(i);}adapter.notifyDataSetChanged();status.setText(rows.size()+" "+((browse.equals("folders")&&folderFilter==null)?"folders":(audio?"songs":"videos")));}
    /**
     * Bumping epoch and cancelling the query keeps a pending media result from overwriting these
     * rows. Non-object entries are skipped, and a missing items array becomes empty.
     */
    void showPlaylists(){epoch++;if(queryCancel!=null)queryCancel.cancel();rows.clear();if(owner.privateMedia()){status.setText("Private media: Playlists disabled");adapter.notifyDataSetChanged();return;}JSONArray array=new PlayHist(activity).playlists();for(int i=0;i<array.length();i++){JSONObject entry=array.optJSONObject(i);if(entry==null)continue;Item item=new Item();item.collection=true;item.name=entry.optString("name","Playlist");item.playlist=entry.optJSONArray("items");if(item.playlist==null)item.playlist=new JSONArray();rows.add(item);}adapter.notifyDataSetChanged();status.setText(rows.size()+" playlists");}
    /**
     * Returns whether the sheet was open and is now snapping shut.
     */
    boolean collapse(){if(fraction>0){snap(0);return true;}return false;}
    // The token drops results of a query that a newer load, tab switch or close has superseded.
    void load(){int token=++epoch;if(queryCancel!=null)queryCancel.cancel();rows.clear();adapter.notifyDataSetChanged();if(owner.privateMedia()){status.setText("Private media: Library browsing disabled");return;}String permission=Build.VERSION.SDK_INT>=33?(audio?Manifest.permission.READ_MEDIA_AUDIO:Manifest.permission.READ_MEDIA_VIDEO):Manifest.permission.READ_EXTERNAL_STORAGE;if(activity.checkSelfPermission(permission)!=PackageManager.PERMISSION_GRANTED){status.setText((audio?"Audio":"Video")+" access needed. Allow in Library.");return;}status.setText("Loading "+(audio?"songs":"videos")+"...");boolean mode=audio;CancellationSignal signal=queryCancel=new CancellationSignal();worker.execute(()->{ArrayList<Item>out=new ArrayList<>();Uri uri=mode?MediaStore.Audio.Media.EXTERNAL_CONTENT_URI:MediaStore.Video.Media.EXTERNAL_CONTENT_URI;try(Cursor c=activity.getContentResolver().query(uri,new String[]{MediaStore.MediaColumns._ID,MediaStore.MediaColumns.DISPLAY_NAME,MediaStore.MediaColumns.DURATION,Build.VERSION.SDK_INT>=29?MediaStore.MediaColumns.RELATIVE_PATH:MediaStore.MediaColumns.DATA},null,null,MediaStore.MediaColumns.DATE_ADDED+" DESC",signal)){if(c==null)throw new IllegalStateException();while(c.moveToNext()&&!signal.isCanceled()){Item i=new Item();i.uri=ContentUris.withAppendedId(uri,c.getLong(0));i.name=c.getString(1);if(i.name==null)i.name="Media";i.duration=c.getLong(2);i.folder=MediaLibraryPolicy.parent(c.getString(3),Build.VERSION.SDK_INT<29);out.add(i);}}catch(Exception e){out.clear();String message=signal.isCanceled()?null:"Could not read media. Check access in Library.";ui.post(()->{if(!closed&&token==epoch&&!owner.privateMedia()){loaded.clear();loaded.addAll(out);renderLoaded();if(message!=null)status.setText(message);}});return;}ui.post(()->{if(!closed&&token==epoch&&!owner.privateMedia()){loaded.clear();loaded.addAll(out);renderLoaded();}});});}
    /**
     * Bumping epoch and cancelling make in-flight results drop, the worker stops, queued posts are
     * removed, and later snaps return early.
     */
    void close(){closed=true;epoch++;if(queryCancel!=null)queryCancel.cancel();worker.shutdownNow();ui.removeCallbacksAndMessages(null);if(sheetAnimation!=null)sheetAnimation.cancel();rows.clear();}
}
