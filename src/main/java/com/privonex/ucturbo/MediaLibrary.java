/*
 * Builds and runs a full-screen media library dialog over a MainActivity. It lists local videos or
 * audio read from MediaStore on a single worker thread, groups them by folder, and renders folder
 * rows or item rows into a scroll view, alongside a compact "now playing" strip tied to
 * PlayerActivity.held. One static `current` instance is what the static hooks act on: they hide it
 * while the player is in front, reshow it with its scroll offset, reload it after a permission
 * change and close it. Loads and renders carry generation counters (epoch, drawEpoch) so
 * background results that arrive late are dropped. A repeating poll on the main handler keeps the
 * strip and the live row's progress up to date until dismissal, which stops both executors,
 * cancels thumbnail loads and empties the bitmap cache.
 */
package com.privonex.ucturbo;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.util.Size;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Holds every view, flag and worker for one open library page; open() either reconfigures the
 * registered instance or builds this one and registers it in current.
 */
final class MediaLibrary {
	/**
	 * The instance the static hooks below act on; set by open(), cleared by closeFor(), by the
	 * dismiss listener of the instance it points to, or when a newer instance replaces it.
	 */
	static MediaLibrary current;
	/**
	 * Metadata for a URI string: a track found by AudiusCatalog.lookup wins outright. Otherwise a
	 * title-only builder is enriched from the live library's first Item whose URI matches, adding
	 * the artist unless it is the "<unknown>" placeholder, and a durationMs extra. With no
	 * registered or live library the bare title metadata is returned.
	 */
	static MediaMetadata metadataFor(String u, String title) {
		AudiusCatalog.Track track = AudiusCatalog.lookup(u);
		if (track != null) return AudiusCatalog.metadata(track);
		MediaMetadata.Builder b=new MediaMetadata.Builder().setTitle(title);
		MediaLibrary m=current;
		if (m == null || !m.alive) return b.build();
		for (Item it:m.items) if (u.equals(it.uri.toString())) {
			if (it.artist != null && !it.artist.equals("<unknown>")) b.setArtist(it.artist);
			Bundle ex=new Bundle();
			ex.putLong("durationMs", it.duration);
			b.setExtras(ex);
			break;
		}
		return b.build();
	}
	/**
	 * Marks the registered library as covered by the player and remembers the list's scroll offset
	 * for returnToLibrary; a call for another activity or a dismissed library is ignored.
	 */
	static void leavingForPlayer(MainActivity act) {
		if (current == null || current.a != act || !current.alive) return;
		current.playerAway = true;
		current.returnY = current.listScroll == null ? 0 : current.listScroll.getScrollY();
	}
	/**
	 * Reshows the dialog only if leavingForPlayer marked it away and the lock screen is not up,
	 * then rebuilds the rows. The scroll restore is posted so it runs after the rebuilt rows are
	 * laid out; before layout the scroll view has no content height to scroll into.
	 */
	static void returnToLibrary(MainActivity act) {
		if (current == null || current.a != act || !current.alive || !current.playerAway || act.lockShowing) return;
		MediaLibrary m=current;
		m.playerAway = false;
		m.dialog.show();
		// -1 is MATCH_PARENT in both directions, so the dialog window fills the screen again after
		// being reshown.
		m.dialog.getWindow().setLayout(-1, -1);
		m.render();
		if (m.listScroll != null) m.listScroll.post(() -> m.listScroll.scrollTo(0, m.returnY));
	}
	/**
	 * Reloads the registered library for this activity so a media permission granted meanwhile
	 * takes effect and the grant chip is replaced by the real list.
	 */
	static void permissionsChanged(MainActivity act) {
		if (current != null && current.alive && current.a == act) current.load();
	}
	/**
	 * current is cleared before dismissing, so the old instance's dismiss listener finds it
	 * already unregistered and only tears down its own state.
	 */
	static void closeFor(MainActivity act) {
		if (current != null && current.a == act) {
			MediaLibrary m=current;
			current=null;
			if (m.dialog != null) m.dialog.dismiss();
		}
	}
	/**
	 * One MediaStore row: content URI, display name, folder label, the key rows are grouped by,
	 * duration in milliseconds and artist (empty for video).
	 */
	static final class Item {
		Uri uri; String name; String folder; String folderKey; long duration; String artist; }
	/**
	 * True only outside the private world, with at least one tab, the current tab not incognito
	 * and no lock screen. Favorites, folder categories, resume captions, strip controls and page
	 * theming all check it before touching shared state.
	 */
	boolean normal() { return !a.privateWorldActive && !a.tabs.isEmpty()
			&& !a.tab().incognito && !a.lockShowing; }
	final MainActivity a;
	final Handler ui=new Handler(Looper.getMainLooper());
	/**
	 * One thread, so MediaStore queries run one at a time in submission order; load() clears this
	 * queue and cancels the running query before submitting a new one.
	 */
	final ThreadPoolExecutor worker=new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<>());
	/**
	 * Two threads fetch thumbnails; cancelThumbnails empties this queue and cancels loads already
	 * running through thumbnailSignals.
	 */
	final ThreadPoolExecutor thumbs=new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<>());
	/**
	 * Signals of thumbnail loads submitted but not finished. Pool threads remove their own entries
	 * while the UI thread cancels them, so the list is synchronized and iterated under its lock.
	 */
	final List<CancellationSignal> thumbnailSignals=Collections.synchronizedList(
			new ArrayList<CancellationSignal>());
	/**
	 * Dialogs made through childBuilder; weak keys let a dismissed dialog be collected without an
	 * explicit removal, and dismissChildren closes whatever is still here.
	 */
	final Set<Dialog> children=Collections.newSetFromMap(new WeakHashMap<Dialog, Boolean>());
	Dialog dialog; LinearLayout body; EditText query; TextView state; LinearLayout filters;
	boolean audio; boolean allSongs; boolean searchShown;
	LinearLayout content; String folderQuery=""; String category="All"; LinearLayout mini;
	LinearLayout miniControls;
	TextView miniOpen; ImageView miniArt; TextView miniToggle; MiniSeekBar miniSeek; TextView miniTime;
	/** What the compact strip currently shows: "live" for the held player session, "saved" for the
	 * last played item, or empty when no strip is shown. */
	String miniMode=""; String miniSavedKey="";
	/**
	 * lastNormal is normal() as seen by the previous poll tick, so a change can trigger a rebuild;
	 * returnY is the scroll offset saved by leavingForPlayer.
	 */
	boolean lastNormal; boolean playerAway; int returnY; boolean homeMode;
	/**
	 * miniKey is the URI whose artwork the strip shows, and miniVideoArt only applies a thumbnail
	 * that matches it; miniSeeking stays true during a drag so the poll leaves the bar and clock
	 * alone.
	 */
	int thumbCount; String miniKey=""; boolean miniSeeking;
	/** True while the strip clock shows the swipe position instead of its played/duration clock, so
	 * the poll's routine caption refresh does not overwrite it mid swipe. */
	boolean miniSwipeOn;
	android.animation.ValueAnimator miniScrollAnim;
	/**
	 * epoch advances on every load, loadHome and dismiss, so a query result carrying an older
	 * generation is ignored. drawEpoch advances on every render so thumbnails for rows that no
	 * longer exist are dropped. drawEpoch and alive are read on pool threads, hence volatile.
	 */
	int insL, insR, insB; int epoch; volatile int drawEpoch; volatile boolean alive=true;
	/**
	 * visibleLimit caps rendered item rows, grows by 90 per Show more tap and is reset to 90 on
	 * each query edit, folder open and category change; signal cancels the MediaStore query in
	 * flight.
	 */
	int visibleLimit=90; String folder=null; CancellationSignal signal;
	/** Progress caption and bar of the row that shows the held item, refreshed by the poll. */
	TextView liveRes; WatchBar liveRpb; String liveRowKey="";
	final ArrayList<YouTubeCatalog.Video> youtubeVideos=new ArrayList<>();
	String youtubeError=""; boolean youtubeLoading; boolean youtubeLoaded;
	int youtubeEpoch;
	final ArrayList<AudiusCatalog.Track> onlineTracks=new ArrayList<>();
	/**
	 * loadHome uses onlineLoaded and onlineLoading to start the first online fetch only once.
	 */
	String onlineQuery=""; String onlineError=""; boolean onlineLoading; boolean onlineLoaded;
	int onlineEpoch;
	final ArrayList<Item> items=new ArrayList<>();
	final ArrayList<Item> homeItems=new ArrayList<>();
	View homeViewMode; boolean homeLoaded; boolean[] homeReadOk={false,false}; View heroSearchControl; View heroGridControl;
	/** Thumbnail cache, bounded by bitmap bytes. */
	final LruCache<String,Bitmap> cache=new LruCache<String,Bitmap>(12*1024*1024){
		// Size counts bitmap bytes, so the 12 MiB bound caps memory rather than entries: a 240x140
		// ARGB_8888 frame takes 240*140*4 = 134,400 bytes, so roughly 93 of them fit.
		protected int sizeOf(String k,Bitmap b){ return b.getAllocationByteCount(); }};
	boolean gridMode;
	/** Compact navigation owns only Home, Videos, and Music; tools live in the library drawer. */
	LinearLayout nav; View homeLocalActions;
	ExoPlayer miniArtPlayer; MediaMetadata miniMetadata; int miniArtworkLength=-1; int miniArtworkHash;
	LinearLayout gridLine;
	TextView screenTitle; ScrollView listScroll; LinearLayout compactMediaHeader;

	/** Keeps the compact strip and the live row progress in step with the held player. */
	final Runnable poll=new Runnable(){
		@Override public void run(){
			if(!alive)return;
			// While the player covers the library, the tick only reschedules itself and touches no
			// views.
			if(playerAway){ui.postDelayed(this,PollPolicy.mediaLibraryMs(true,false,false));return;}
			boolean isNormal=normal();
			// Securing is reapplied every tick outside normal mode, so a switch into private or
			// locked state is covered without waiting for a rebuild.
			if(!isNormal&&dialog.getWindow()!=null)MainActivity.secureWindow(dialog.getWindow());
			// On a normal/private transition, child dialogs close, the category goes back to All
			// (categories come from preferences only in normal mode) and filters and rows are
			// rebuilt.
			if(lastNormal!=isNormal){dismissChildren();lastNormal=isNormal;category="All";buildFilters();render();}
			ExoPlayer held=PlayerActivity.held;
			// The strip goes live only for a non-private held player whose item belongs to this
			// section; on the Home page any held item qualifies.
			boolean live=normal()&&held!=null&&!PlayerActivity.heldPrivate&&(homeMode||heldMatchesSection(held));
			if(live){
				// A new live strip is built when there is none yet or when the strip currently
				// shows the saved item.
				if(miniOpen==null||!"live".equals(miniMode))buildMini();
				CharSequence title=held.getMediaMetadata().title;
				String caption=PlayerActivity.displayName(title==null?"Now playing":title.toString());
				// Text is set only when it changed, because setting it restarts the marquee from
				// its start.
				if(!caption.contentEquals(miniOpen.getText())){miniOpen.setText(caption);miniMarquee();}
				String clock=PlayHist.time(held.getCurrentPosition())+" / "+PlayHist.time(Math.max(0L,held.getDuration()));
				// The clock is left untouched during a drag so the swipe position shown by
				// showMiniSwipe stays visible.
				if(!miniSeeking&&miniTime!=null&&!clock.contentEquals(miniTime.getText()))miniTime.setText(clock);
				miniToggle.setText(held.isPlaying()?"\u2161":"\u25b6");
				miniToggle.setContentDescription(held.isPlaying()?"Pause":"Play");
				String key=held.getCurrentMediaItem()!=null&&held.getCurrentMediaItem().localConfiguration!=null
						?held.getCurrentMediaItem().localConfiguration.uri.toString():"";
				MediaMetadata metadata=held.getMediaMetadata();
				byte[] artwork=metadata.artworkData;
				int artworkLength=artwork==null?-1:artwork.length;
				// Artwork above 4 MiB is identified by its length alone instead of hashing it every tick.
				int artworkHash=artwork==null?0:artwork.length>4194304?artwork.length:Arrays.hashCode(artwork);
				// Artwork is decoded again only when the item, the player instance, the metadata
				// object or the artwork fingerprint changes; otherwise every tick would decode the
				// same image.
				if(!key.equals(miniKey)||held!=miniArtPlayer||metadata!=miniMetadata
						||artworkLength!=miniArtworkLength||artworkHash!=miniArtworkHash){
					miniKey=key;miniArtPlayer=held;miniMetadata=metadata;
					miniArtworkLength=artworkLength;miniArtworkHash=artworkHash;
					// Embedded artwork comes first; without it a video falls back to a MediaStore
					// thumbnail of its URI, and anything else gets the placeholder drawable.
					Bitmap art=safeArtwork(artwork);
					if(art!=null)miniArt.setImageBitmap(art);
					else if(!audio&&key.length()>0)miniVideoArt(key);
					else miniArt.setImageDrawable(audio?FeatureTheme.audioArtwork(a,true):new VideoPlate(a));
				}
				if(!miniSeeking){
					// Progress is in thousandths, computed in long: position 45,000 ms of 180,000
					// ms gives 45,000*1000/180,000 = 250. An unknown or zero duration gives 0.
					int progress=held.getDuration()>0L?(int)(held.getCurrentPosition()*1000L/held.getDuration()):0;
					if(miniSeek.getProgress()!=progress)miniSeek.setProgress(progress);
					// A drag that ended may have left the swipe position in the clock; it is
					// switched back to the played/duration clock here.
					if(miniSwipeOn)hideMiniSwipe(held);
				}
				miniSeek.setEnabled(held.isCurrentMediaItemSeekable());
				// The wave style follows MediaIdentity.isAudio, given the track verdict from
				// miniTrackAudio and the item key.
				miniSeek.setWave(MediaIdentity.isAudio(miniTrackAudio(held),key));
				miniSeek.setWavePlaying(held.isPlaying());
			}else{
				// With no live player, normal non-Home pages fall back to a strip for the key from
				// a.ph().lastKey(audio); it is rebuilt only when the mode or the key changes.
				String saved=normal()&&!homeMode?a.ph().lastKey(audio):null;
				if(saved!=null){
					if(miniOpen==null||!"saved".equals(miniMode)||!saved.equals(miniSavedKey))buildSavedMini(saved);
				}else if(miniOpen!=null){
					// Nothing to show: the strip is emptied and every piece of cached strip state
					// is reset, so the next buildMini starts clean and artwork is evaluated again.
					stopMiniMarquee();
					miniMode="";miniSavedKey="";
					mini.removeAllViews();
					miniOpen=null;miniToggle=null;miniSeek=null;miniTime=null;
					miniKey="";miniSeeking=false;miniSwipeOn=false;
					miniArtPlayer=null;miniMetadata=null;miniArtworkLength=-1;miniArtworkHash=0;
				}
			}
			// The row render() registered as live is updated in place while it still shows the
			// held item with a known duration. Otherwise the references are dropped and the list
			// re-rendered, so the row returns to its saved caption.
			if(liveRes!=null){
				ExoPlayer rowHeld=PlayerActivity.held;
				if(normal()&&rowHeld!=null&&!PlayerActivity.heldPrivate&&heldMatchesSection(rowHeld)
						&&liveRowKey.equals(heldKey(rowHeld))&&rowHeld.getDuration()>0L){
					long position=rowHeld.getCurrentPosition();
					long duration=rowHeld.getDuration();
					// Example: position 90,000 ms of 360,000 ms gives 100*90,000/360,000 = 25 in
					// the "% watched" part and 250 for the bar.
					String remark=PlayHist.time(Math.min(position,duration))+" of "+PlayHist.time(duration)
							+" - "+100L*position/duration+"% watched";
					if(!remark.contentEquals(liveRes.getText()))liveRes.setText(remark);
					int progress=(int)(Math.min(position,duration)*1000L/duration);
					if(liveRpb.getProgress()!=progress)liveRpb.setProgress(progress);
				}else{
					liveRowKey="";liveRes=null;liveRpb=null;
					render();
				}
			}
			// The next tick's delay comes from PollPolicy, given whether the strip is live and
			// whether the held player is playing.
			ui.postDelayed(this,PollPolicy.mediaLibraryMs(false,live,held!=null&&held.isPlaying()));
		}
	};

	MediaLibrary(MainActivity a) { this.a = a; }
	void open() { open(false, false); }
	/**
	 * If a live library already exists for this activity, it is reconfigured in place (mode,
	 * section, title, theme, navigation), reloaded and shown again. Otherwise any older library is
	 * dismissed and this instance builds the page, registers itself as current, and starts load()
	 * and the poll.
	 */
	void open(boolean startAudio, boolean startHome) {
		if (current != null && current.alive && current.a == a
				&& !a.isDestroyed()) {
			current.homeMode = startHome; current.audio = startAudio; current.allSongs = startAudio;
			current.folder = null;
			current.screenTitle.setText(startHome ? "Media Player" : (startAudio ? "Songs" : "Folders"));
			current.load(); current.buildNavigation(); current.updateFeatureTheme();
			current.updateHomeBar();
			// This instance never becomes current on this path, so its own executors are shut down
			// and it goes out of use.
			current.dialog.show(); current.dialog.getWindow().setLayout(-1, -1); worker.shutdownNow(); thumbs.shutdownNow(); return; }
		if (current != null) {
			// The old instance is unregistered before it is dismissed, so its dismiss listener
			// tears down only its own state.
			MediaLibrary old=current; current=null; old.dialog.dismiss(); }
		current = this; audio = startAudio;
		allSongs = startAudio;
		// lastNormal is seeded here so the first poll tick sees no transition and does not rebuild
		// the page for nothing.
		homeMode=startHome; lastNormal=normal(); body=a.mbody();
		body.setBackground(MediaGlass.surface(a));
		int side=a.dp(10); body.setPadding(side,a.dp(4),side,
				a.dp(8));
		dialog=new Dialog(a,android.R.style.Theme_Material_NoActionBar);
		RabexMotion.page(dialog.getWindow());
		dialog.setContentView(body); a.regPage(dialog);
		dialog.getWindow().setNavigationBarColor(-3874);
		// Dark status bar icons only on a light theme; dark navigation bar icons are requested
		// from API 26, the first level with that flag.
		dialog.getWindow().getDecorView().setSystemUiVisibility(
				(FeatureTheme.dark(a)?0:View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) |
				(Build.VERSION.SDK_INT>=26?View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR:0));
		FeatureTheme.optionB(a, dialog.getWindow());
		// Container for the library controls: the page body, or the inset column under the hero.
		LinearLayout header = body;
		// Compact header holding the menu, title, search and grid toggle. In normal mode the
		// search control moves into homeSearchBar and the compact row itself is attached only
		// outside normal mode.
		LinearLayout compact=new LinearLayout(a);
		compactMediaHeader=compact;
		compact.setGravity(Gravity.CENTER_VERTICAL);
		IconView menu=new IconView(a,"menu",MediaGlass.text(a));
		menu.setPadding(a.dp(14),a.dp(14),a.dp(14),
				a.dp(14)); menu.setBackground(MediaGlass.iconGlass(a));
		menu.setContentDescription("Open media drawer"); menu.setOnClickListener(v -> showDrawer());
		compact.addView(menu,new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
		TextView titleView=a.tv(normal()?(homeMode?"Media Player":(audio?"Songs":"Folders")):"PRIVATE PLAYER",
				18,MediaGlass.text(a));
		titleView.setIncludeFontPadding(false); titleView.setGravity(Gravity.CENTER);
		compact.addView(titleView,new LinearLayout.LayoutParams(0,a.dp(48),1f));
		IconView search=new IconView(a,"dots",MediaGlass.text(a));
		heroSearchControl=search;
		search.setBackground(MediaGlass.iconGlass(a)); search.setContentDescription("Media options");
		search.setPadding(a.dp(14),a.dp(14),a.dp(14),
				a.dp(14));
		// On Home, search opens the online search; elsewhere it toggles the local query box and
		// focuses it when shown.
		search.setOnClickListener(v->{
			if(homeMode){
				OnlineMediaHome.search(this);
				return;
			}
			searchShown=!searchShown; query.setVisibility(searchShown?View.VISIBLE:View.GONE);
			if(searchShown) query.requestFocus();
		});
		search.set("search",MediaGlass.text(a));
		search.setContentDescription("Search media");
		compact.addView(search,new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
		// Flipping gridMode re-renders, and addMediaRow then lays rows out as two-column cells
		// instead of list rows.
		IconView gridToggle=rowIcon("tabs","Switch list and grid",()->{
			gridMode=!gridMode; render();
		}); homeViewMode=gridToggle; heroGridControl=gridToggle;
		compact.addView(gridToggle,new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
		if(normal()){
			FeatureTheme.pages.put(dialog,audio?2:1);
			body.setBackground(FeatureTheme.surface(a,audio?2:1,false));
			// The hero's back action leaves the page at the top level or on Home, and otherwise
			// steps out of the open folder through stepBack().
			featureHero=FeatureTheme.hero(a,audio?2:1,
					()->{
						if(homeMode||folder==null)dialog.dismiss();
						else stepBack();
					},()->showDrawer());
			body.addView(featureHero);
			if(featureHero.getLayoutParams()instanceof LinearLayout.LayoutParams)
				((LinearLayout.LayoutParams)featureHero.getLayoutParams()).setMargins(0,0,0,0);
			menu.setVisibility(View.GONE);
			inner=new LinearLayout(a); inner.setOrientation(LinearLayout.VERTICAL);
			inner.setPadding(a.dp(10),0,a.dp(10),0);
			// The inner column takes weight 1 of the remaining height, so the list inside it fills
			// the space under the hero.
			header=inner; body.addView(inner,new LinearLayout.LayoutParams(-1,0,1));
			homeSearchBar=new LinearLayout(a); homeSearchBar.setGravity(Gravity.CENTER_VERTICAL);
			GradientDrawable hb=new GradientDrawable(); hb.setColor(a.dark()?-13947082:-1);
			hb.setCornerRadius(a.dp(16)); hb.setStroke(a.dp(1),a.dark()?-12033677:-4665635);
			homeSearchBar.setBackground(hb); search.setBackground(null); gridToggle.setBackground(null);
			compact.removeView(search); homeSearchBar.addView(search,new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
			homeHint=a.tv(homeMode?"Search Audius":"Search media",13,MediaGlass.muted(a));
			homeHint.setGravity(Gravity.CENTER_VERTICAL); homeSearchBar.addView(homeHint,new LinearLayout.LayoutParams(0,a.dp(44),1));
			// Tapping the bar does the same as the search icon: online search on Home, local query
			// toggle elsewhere.
			homeSearchBar.setOnClickListener(v->{if(homeMode)OnlineMediaHome.search(this);else{searchShown=!searchShown; query.setVisibility(searchShown?View.VISIBLE:View.GONE); if(searchShown)query.requestFocus();}});
			updateHomeBar(); LinearLayout.LayoutParams slp=new LinearLayout.LayoutParams(-1,a.dp(44)); slp.topMargin=a.dp(8);
			inner.addView(homeSearchBar,slp); LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(-1,a.dp(52)); hp.topMargin=a.dp(8); compact.setLayoutParams(hp);
		}
		// Outside normal mode there is no hero, so the compact row becomes the page header.
		if(!normal())body.addView(compact);
		body.setOnApplyWindowInsetsListener((v,w)->{
			// Under the hero the page runs edge to edge and only the inner column takes the side insets.
			if(normal()&&inner!=null){ body.setPadding(0,0,0,0);insL=w.getStableInsetLeft();insR=w.getStableInsetRight();insB=w.getStableInsetBottom(); inner.setPadding(a.dp(10)+insL,0,a.dp(10)+insR,0); }
			else
				body.setPadding(a.dp(10)+w.getStableInsetLeft(),a.dp(4) + (homeMode||!normal()?0:w.getStableInsetTop()),
						a.dp(10)+w.getStableInsetRight(),a.dp(8)+w.getStableInsetBottom());
			// The hero's margins are zeroed again each time insets are applied, so it stays flush
			// with the page edges.
			if(featureHero!=null&&featureHero.getParent()==v&&featureHero.getLayoutParams()instanceof LinearLayout.LayoutParams)((LinearLayout.LayoutParams)featureHero.getLayoutParams()).setMargins(0,0,0,0); return w; });
		screenTitle=titleView;
		LinearLayout modes=new LinearLayout(a);
		// The normal video library shows Recent and Playlists; every other page puts Share between
		// them.
		String[] sections=normal()&&!homeMode&&!audio
				?new String[]{"Recent","Playlists"}
				:new String[]{"Recent","Share","Playlists"};
		for(String label:sections){
			TextView chip=chip(label);
			// Normal video library: "Recent" sits at the far left, the other action at the far right.
			if(normal()&&!homeMode&&!audio)chip.setGravity(label.equals("Recent")
					?(Gravity.CENTER_VERTICAL|Gravity.LEFT):(Gravity.CENTER_VERTICAL|Gravity.RIGHT));
			chip.setTextSize(11); chip.setMinHeight(a.dp(44)); chip.setIncludeFontPadding(false);
			chip.setPadding(a.dp(4),0,a.dp(4),0);
			chip.setBackground(null); modes.addView(chip,new LinearLayout.LayoutParams(0,a.dp(44),1));
			// Only the labels created above reach this listener: Recent opens the resume list in
			// normal mode, Playlists needs normal mode, and Share reaches shareHeld() through the
			// final fallback.
			chip.setOnClickListener(v->{
				if(label.equals("Recent")){if(normal())a.showContinue();else RabexToast.show(a,"History is unavailable for private media",Toast.LENGTH_SHORT);}
				else if(label.equals("Private"))
				{dialog.dismiss();a.enterPrivate();}
				else if(label.equals("Favorites")) MediaCenterTools.favorites(this);
				else if(label.equals("Recent / Resume")) {if(normal())a.showContinue();}
				else if(label.equals("Media storage")||label.equals("Inspect duplicates")) new MediaCenterTools(this).open(label.equals("Inspect duplicates"));
				else if(label.equals("Private Space")){dialog.dismiss();a.enterPrivate();}
				else if(label.equals("RABEX Vault")){dialog.dismiss();a.t19().openVault();}
				else if(!label.equals("Playlists"))shareHeld();
				else if(normal())a.showPlaylists();
				else RabexToast.show(a,"Normal playlists are unavailable in private mode",Toast.LENGTH_SHORT);
			});
		}
		// Kept as homeLocalActions so render() can hide it on Home and buildNavigation() can move
		// it.
		homeLocalActions=modes; header.addView(modes);
		query=a.searchBox("Search folders and media");
		query.setTextColor(MediaGlass.text(a));
		query.setHintTextColor(MediaGlass.muted(a));
		query.setBackground(MediaGlass.card(a,false));
		query.setMinHeight(a.dp(40)); query.setTextSize(12);
		query.setPadding(a.dp(12),0,a.dp(12),0);
		// Hidden until the search control or the search bar toggles it.
		header.addView(query,new LinearLayout.LayoutParams(-1,a.dp(44))); query.setVisibility(View.GONE);
		filters=new LinearLayout(a); HorizontalScrollView filterScroll=new HorizontalScrollView(a);
		filterScroll.setHorizontalScrollBarEnabled(false);
		filterScroll.setBackground(MediaGlass.card(a,false)); filterScroll.addView(filters);
		// Category filters remain available internally, but this row stays hidden.
		header.addView(filterScroll); filterScroll.setVisibility(View.GONE); buildFilters();
		query.addTextChangedListener(new TextWatcher(){public void onTextChanged(CharSequence s,int st,int b,int c){}
			public void beforeTextChanged(CharSequence s,int st,int b,int c){}
			// Every edit resets the row limit and re-renders. openFolder, stepBack and the path
			// row also call setText, so their text change renders through here as well.
			public void afterTextChanged(Editable e){visibleLimit=90;render();}});
		state=a.tv("",11,MediaGlass.muted(a));
		state.setIncludeFontPadding(false); state.setPadding(a.dp(4),0,a.dp(4),0);
		header.addView(state);
		ScrollView scroll=new ScrollView(a); listScroll = scroll; content=new LinearLayout(a);
		content.setOrientation(LinearLayout.VERTICAL); scroll.addView(content);
		header.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
		mini=new LinearLayout(a);
		mini.setOrientation(LinearLayout.VERTICAL);
		mini.setBackground(new HeroMiniFinish(a));
		LinearLayout.LayoutParams miniLayout = new LinearLayout.LayoutParams(-1,-2);
		// In the normal hero layout the strip is attached to the page body under the inner column;
		// otherwise it follows the list in the same column.
		LinearLayout panelHost=normal()&&inner!=null?body:header;
		panelHost.addView(mini,miniLayout); buildNavigation();
		// Back is consumed only while search is open or a folder is shown and the library is in
		// front. ACTION_DOWN is swallowed and the step happens on an uncancelled ACTION_UP, so one
		// press steps back once; in every other case false lets the dialog handle back itself.
		dialog.setOnKeyListener((di,keyCode,event)->{
			if(keyCode!=KeyEvent.KEYCODE_BACK||!alive||playerAway||(!searchShown&&folder==null))return false;
			if(event.getAction()==KeyEvent.ACTION_DOWN)return true;
			if(event.getAction()==KeyEvent.ACTION_UP&&!event.isCanceled())return stepBack();
			return false;});
		// Tear-down: closes child dialogs, unregisters, sets alive false and bumps epoch so a
		// pending load result is ignored, stops both pools, cancels the query and thumbnails,
		// empties the cache and removes all posted callbacks including the poll. Results posted
		// later still find alive false.
		dialog.setOnDismissListener(di->{ dismissChildren(); if(current==this)current=null; alive=false; epoch++;
			if(signal!=null)signal.cancel(); worker.shutdownNow(); thumbs.shutdownNow(); cancelThumbnails();
			cache.evictAll(); ui.removeCallbacksAndMessages(null); a.pageStack.remove(dialog); });
		if(!normal()&&dialog.getWindow()!=null) MainActivity.secureWindow(dialog.getWindow());
		// load() and the first poll run only after show(), once every view they touch exists.
		dialog.show(); dialog.getWindow().setLayout(-1,-1); load(); ui.post(poll);
	}
	/**
	 * Focusable, pressable label used for section chips, the grant button, drawer rows, filters
	 * and Show more.
	 */
	TextView chip(String s) {
		TextView v=a.tv(s,13,MediaGlass.text(a));
		v.setGravity(Gravity.CENTER); v.setMinHeight(a.dp(48));
		v.setPadding(a.dp(8),a.dp(4),a.dp(8),a.dp(4));
		v.setBackground(MediaGlass.card(a,false)); v.setFocusable(true);
		RabexMotion.press(v); return v; }
	/**
	 * Home pages delegate to loadHome. Otherwise the epoch is bumped, queued queries dropped, the
	 * running one cancelled, and the list cleared and rendered empty before the permission check.
	 * Without permission a grant chip is shown and nothing is queried; with it MediaStore is read
	 * newest first on the worker and the rows are posted back.
	 */
	void load() {
		if(homeMode){loadHome();return;} epoch++; worker.getQueue().clear(); if(signal!=null)signal.cancel();
		items.clear(); render();
		// From API 33 audio and video have separate read permissions; earlier levels use the
		// shared external storage permission.
		String permission=Build.VERSION.SDK_INT>=33?(audio?Manifest.permission.READ_MEDIA_AUDIO:Manifest.permission.READ_MEDIA_VIDEO)
				:Manifest.permission.READ_EXTERNAL_STORAGE;
		if(a.checkSelfPermission(permission)!=PackageManager.PERMISSION_GRANTED){
			state.setText(audio?"Audio access is needed to show your music":"Video access is needed to show your videos");
			TextView grant=chip("Allow "+(audio?"audio":"video")+" access");
			// The request code differs per section (22 audio, 21 video); the result is expected to
			// come back through permissionsChanged.
			content.addView(grant); grant.setOnClickListener(v->a.requestPermissions(new String[]{permission},audio?22:21));
			return; }
		state.setText("Loading "+(audio?"audio":"videos")+"...");
		// Generation and section are captured now, because epoch and audio may change before the
		// worker finishes.
		final int generation=epoch; final boolean readAudio=audio;
		// Kept in a local so this task checks its own signal even after a later load replaces the
		// field.
		CancellationSignal localSignal=signal=new CancellationSignal();
		worker.execute(()->{
			ArrayList<Item> loaded=new ArrayList<>(); Uri collection=readAudio?MediaStore.Audio.Media.EXTERNAL_CONTENT_URI:
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			// Column order matters, since rows are read by index. Audio: id, name, duration,
			// artist, then RELATIVE_PATH from API 29 or the file path before it. Video: id, name,
			// duration, bucket name, bucket id.
			String[] projection=readAudio?new String[]{MediaStore.MediaColumns._ID,
					MediaStore.MediaColumns.DISPLAY_NAME,MediaStore.MediaColumns.DURATION,
					MediaStore.Audio.Media.ARTIST,
					Build.VERSION.SDK_INT>=29?MediaStore.MediaColumns.RELATIVE_PATH:MediaStore.MediaColumns.DATA}
					:new String[]{MediaStore.MediaColumns._ID,MediaStore.MediaColumns.DISPLAY_NAME,
					MediaStore.MediaColumns.DURATION,MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
					MediaStore.MediaColumns.BUCKET_ID};
			String error=null;
			try(Cursor videos=a.getContentResolver().query(collection,projection,null,null,
					MediaStore.MediaColumns.DATE_ADDED+" DESC",localSignal)){
				if(videos==null)throw new IllegalStateException("Media provider unavailable");
				while(videos.moveToNext()&&!localSignal.isCanceled()){Item item=new Item();
					item.uri=ContentUris.withAppendedId(collection,videos.getLong(0));
					item.name=videos.getString(1);if(item.name==null)item.name="Media";
					item.duration=videos.getLong(2);item.artist=readAudio?videos.getString(3):"";
					String source=videos.getString(readAudio?4:3);
					// Audio is grouped by parent path through MediaLibraryPolicy, which is told
					// whether it got the older full path; video is grouped by bucket id with a
					// "video:" prefix, labelled by bucket name or "Other" when it is empty.
					if(readAudio){item.folderKey=MediaLibraryPolicy.parent(source,
							Build.VERSION.SDK_INT<29);item.folder=MediaLibraryPolicy.leaf(item.folderKey);}
					else{item.folder=source==null||source.isEmpty()?"Other":source;
						item.folderKey="video:"+videos.getString(4);}loaded.add(item);}
			}catch(Exception e){loaded.clear();
				if(!localSignal.isCanceled())error="Could not read media. Check permission and try again.";}
			final String finalError=error;
			// Accepted only while alive, for the latest generation and with the activity still
			// present; otherwise the rows are dropped.
			ui.post(()->{if(!alive||generation!=epoch||a.isDestroyed())return;items.addAll(loaded);
				LinkedHashSet<String> categories=new LinkedHashSet<>();
				for(Item item:items)categories.add(item.folderKey);
				// Example: 40 videos in 3 distinct folder keys gives "3 folders · 40 videos",
				// prefixed with "PRIVATE · " outside normal mode.
				state.setText((normal()?"":"PRIVATE · ")+ (finalError==null
						?(categories.size()+" folders · "+items.size()+" "+(readAudio?"tracks":"videos")):finalError)); render();});
		});
	}
	/**
	 * Rebuilds the list from items. Live row references are cleared first, since only the loop
	 * below sets them again. Pending thumbnails are cancelled and drawEpoch bumped so late frames
	 * for removed rows are dropped. After that: the folder path row, then Home, folder rows, or
	 * item rows.
	 */
	void render() {
		liveRowKey=""; liveRes=null; liveRpb=null;
		if(content==null||!alive)return; if(homeLocalActions!=null)homeLocalActions.setVisibility(homeMode?View.GONE:View.VISIBLE);
		if(homeViewMode!=null)homeViewMode.setVisibility(homeMode&&!normal()?View.GONE:View.VISIBLE); if(homeMode&&query!=null){query.setVisibility(View.GONE);searchShown=false;} cancelThumbnails(); drawEpoch++; thumbCount=0;
		content.removeAllViews(); mediaRowsGroup=null;
		gridLine=null;
		String needle = query == null ? "" : query.getText().toString().trim().toLowerCase(Locale.ROOT);
		// Inside a folder a path row comes first; tapping it returns to all folders and restores
		// the query typed before the folder was opened.
		if (folder != null) {
			String folderName = "Folder";
			for (Item item : items) if (folder.equals(item.folderKey)) { folderName=item.folder; break; }
			LinearLayout path = denseRow();
			TextView folderPath = a.tv((audio ? "Songs" : "Videos") + " · " + folderName,
					14.5f, MediaGlass.text(a));
			folderPath.setSingleLine(true); folderPath.setEllipsize(TextUtils.TruncateAt.END);
			folderPath.setPadding(a.dp(6), 0, 0, 0);
			path.addView(folderPath, new LinearLayout.LayoutParams(0,-2,1));
			path.setMinimumHeight(a.dp(48));
			path.setContentDescription("Up to all folders from "+folderName);
			content.addView(path); path.setOnClickListener(v -> { folder = null; query.setText(folderQuery); render(); });
		}
		LinkedHashMap<String, Integer> folders = new LinkedHashMap<>();
		// Counts per folder key, only for items in the current category; insertion order follows
		// items, which are newest first, so the folder with the newest item is listed first.
		for (Item item : items) if (matchesCategory(item)) folders.put(item.folderKey, folders.containsKey(item.folderKey)?folders.get(item.folderKey)+1:1);
		if (homeMode){renderHome();return;}
		// Folder rows appear at the top level of a page grouped by folder; the Songs page
		// (allSongs) lists every track directly instead.
		if (folder == null && !allSongs) {
			// Label per folder key; if items with one key carry different labels, the last one
			// read wins.
			Map<String, String> names = new LinkedHashMap<>();
			for (Item item : items) names.put(item.folderKey, item.folder);
			for (Map.Entry<String, Integer> folderEntry : folders.entrySet()) {
				String name = names.get(folderEntry.getKey()); if (name == null) name = "Other";
				// At the folder level the query matches folder names, not item names.
				if (!needle.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(needle)) continue;
				String key = folderEntry.getKey(); LinearLayout row=denseRow();
				IconView folderIcon = new IconView(a, audio ? "music" : "folderVideo", MediaGlass.blue(a));
				folderIcon.setPadding(a.dp(8),a.dp(8),a.dp(8),a.dp(8));
				row.addView(folderIcon,new LinearLayout.LayoutParams(a.dp(40),a.dp(40)));
				LinearLayout labels=new LinearLayout(a); labels.setOrientation(LinearLayout.VERTICAL);
				TextView folderLabel = a.tv(name,13.5f, MediaGlass.text(a)); folderLabel.setSingleLine(true); folderLabel.setEllipsize(TextUtils.TruncateAt.END); labels.addView(folderLabel);
				labels.addView(a.tv(folderEntry.getValue()+" "+(audio?(folderEntry.getValue()==1?"track":"tracks"):(folderEntry.getValue()==1?"video":"videos")),12,MediaGlass.muted(a)));
				row.addView(labels,new LinearLayout.LayoutParams(0,-2,1));
				String label=name;row.addView(rowIcon("dots","Folder options for "+name,
						()->folderOptions(key,label)),new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
				row.setOnClickListener(v -> openFolder(key)); addMediaRow(row); }
		} else {
			ArrayList<Item> visible=new ArrayList<>();
			// Item rows must be in the category, in the open folder (any folder when none is open)
			// and, when a query is typed, have a name containing it.
			for (Item item : items) if (matchesCategory(item) && (folder==null || folder.equals(item.folderKey))
					&& (needle.isEmpty() || item.name.toLowerCase(Locale.ROOT).contains(needle))) visible.add(item);
			for (int listPosition = 0; listPosition < Math.min(visible.size(), visibleLimit); listPosition++) {
				Item item = visible.get(listPosition); LinearLayout row=denseRow();
				if (!audio) row.addView(thumbnail(item.uri), new LinearLayout.LayoutParams(a.dp(44),a.dp(40)));
				else { new IconView(a,"music",MediaGlass.blue(a));
					ImageView albumMark=new ImageView(a);
					albumMark.setImageDrawable(FeatureTheme.audioArtwork(a,true));
					albumMark.setContentDescription("Audio track");
					row.addView(albumMark,new LinearLayout.LayoutParams(a.dp(40),a.dp(36))); }
				LinearLayout labels=new LinearLayout(a); labels.setOrientation(LinearLayout.VERTICAL);labels.setPadding(a.dp(6),0,0,0);
				TextView name=a.tv(PlayerActivity.displayName(item.name),13.5f, MediaGlass.text(a)); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); labels.addView(name);
				TextView details=a.tv(PlayHist.time(item.duration)+(audio&&item.artist!=null&&!item.artist.equals("<unknown>")
						?" · "+item.artist:""),12,MediaGlass.muted(a));
				details.setSingleLine(true); details.setEllipsize(TextUtils.TruncateAt.END); labels.addView(details);
				// Resume caption and bar: the held player's live position, or the saved position from history.
				if(item.uri!=null){
					String rk=item.uri.toString();
					ExoPlayer heldRow=PlayerActivity.held;
					// A row is live only when its URI is the held item's key, in normal mode, for
					// a non-private player in this section with a known duration.
					boolean rowLive=normal()&&heldRow!=null&&!PlayerActivity.heldPrivate
							&&heldMatchesSection(heldRow)
							&&rk.equals(heldKey(heldRow))&&heldRow.getDuration()>0L;
					// A row that is not live looks its URI up through a.ph().find and reads "pos"
					// and "dur", both defaulting to 0.
					JSONObject rowSaved=rowLive?null:a.ph().find(rk);
					long rpos=rowLive?heldRow.getCurrentPosition():(rowSaved==null?0L:rowSaved.optLong("pos"));
					long rdur=rowLive?heldRow.getDuration():(rowSaved==null?0L:rowSaved.optLong("dur"));
					// A live row always shows the caption and bar; a stored entry shows them only
					// when PlayerPositionState.save(rpos, rdur) returns true.
					if(rowLive||PlayerPositionState.save(rpos,rdur)){
						int res=FeatureTheme.accent(a,audio?2:1);
						TextView remark=a.tv(PlayHist.time(Math.min(rpos,rdur))
								+" of "+PlayHist.time(rdur)+" - "+(rdur>0L?100L*rpos/rdur:0L)+"% watched",12,res);
						remark.setSingleLine(true); remark.setEllipsize(TextUtils.TruncateAt.END); labels.addView(remark);
						WatchBar sweep=new WatchBar(a,res);
						// Position is clamped to duration before scaling: 30,000 of 120,000 ms
						// gives a bar of 250 and "25% watched".
						int sweepProgress=rdur>0?(int)(Math.min(rpos,rdur)*1000L/rdur):0;
						sweep.setProgress(sweepProgress);
						LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-1,a.dp(4));
						sp.topMargin=a.dp(2); labels.addView(sweep,sp);
						// Only a live row is registered, so the poll can update its caption and
						// bar in place.
						if(rowLive){liveRowKey=rk;liveRes=remark;liveRpb=sweep;}
					}
				}
				row.addView(labels,new LinearLayout.LayoutParams(0,-2,1));
				// The filtered list and index are captured so the play queue matches the rows as
				// rendered.
				List<Item> visibleItems=visible; int index=listPosition; final Item rowItem=item;
				// The queue is a window of the visible list chosen by
				// MediaLibraryPolicy.queueStart and queueEnd around the tapped index; the tapped
				// item's offset in that window is the start index, and in normal mode it is also
				// stored through a.ph().setLast.
				Runnable run=()->{ int start=MediaLibraryPolicy.queueStart(index,visibleItems.size()),end=MediaLibraryPolicy.queueEnd(start,visibleItems.size());
				String[] p=new String[end-start],n=new String[end-start]; for(int q=start;q<end;q++){p[q-start]=visibleItems.get(q).uri.toString();n[q-start]=visibleItems.get(q).name;}
					if(normal())a.ph().setLast(audio,p[index-start],n[index-start]);
					a.playMedia(p,n,index-start,null,null); };
				row.addView(rowIcon("dots","Options for "+rowItem.name,()->{
					if(normal()){
						// The favorite label and toggle read SharedPreferences when the sheet opens and on tap.
						final AlertDialog[] menuHolder=new AlertDialog[1];
						int sheetPage=audio?2:1;
						String sheetTitle=screenTitle==null?"Media Player":screenTitle.getText().toString();
						android.view.View scrim=FeatureTheme.stripSheet(a,sheetPage,
								sheetTitle,PlayerActivity.displayName(rowItem.name),new String[]{"Play","Information",
								a.sp.getBoolean("mediaFavorite:"+rowItem.uri,false)?"Remove favorite":"Favorite"},(d,w)->{
							// Options follow the array order: 0 plays, 2 toggles the favorite flag
							// (written only if still in normal mode), anything else shows
							// information.
							if(w==0)run.run();
							else if(w==2){
								if(normal())a.sp.edit().putBoolean("mediaFavorite:"+rowItem.uri,
										!a.sp.getBoolean("mediaFavorite:"+rowItem.uri,false)).apply();
							} else {
								PlainPopupCard card=new PlainPopupCard(a,"Media information",childBuilder());
								card.row("file",rowItem.name,null).row("clock","Duration",PlayHist.time(rowItem.duration));
								card.builder.setPositiveButton("Close",null); card.show();
							}},menuHolder);
						// The holder is filled after create(), so the sheet callback can reach the
						// dialog that hosts it.
						AlertDialog menu=childBuilder().setView(scrim).create();
						menuHolder[0]=menu; menu.show();
						// Posted so it runs after show; the window background becomes transparent
						// and only the sheet view is drawn.
						if(menu.getWindow()!=null)menu.getWindow().getDecorView().post(()->{if(menu.isShowing()&&menu.getWindow()!=null)menu.getWindow().setBackgroundDrawable(new ColorDrawable(0));});
					} else childBuilder().setTitle(PlayerActivity.displayName(rowItem.name))
							.setItems(new String[]{"Play","Information"},(di,w)->{
						if(w==0)run.run();
						else{ PlainPopupCard card=new PlainPopupCard(a,"Media information",childBuilder());
							card.row("file",rowItem.name,null).row("clock","Duration",PlayHist.time(rowItem.duration));
							card.builder.setPositiveButton("Close",null); card.show(); } }).show();
				}),new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
				row.setOnClickListener(v->run.run()); addMediaRow(row);
			}
			// Example: 250 visible rows and a limit of 90 gives "Show more (90 of 250)"; a tap
			// raises the limit to 180 and renders again.
			if (visible.size() > visibleLimit) { TextView more=chip("Show more ("+Math.min(visibleLimit,visible.size())+" of "+visible.size()+")"); content.addView(more);
				more.setOnClickListener(v->{visibleLimit+=90; render();}); }
			if (visible.isEmpty()) content.addView(a.tv("No matching media",14,MediaGlass.muted(a)));
		}
		// Fallback status only when nothing is loaded and no other status text is set.
		if (items.isEmpty() && state.getText().length() == 0) state.setText("No media found");
	}
	LinearLayout mediaRowsGroup;
	/**
	 * Places a row in one of three layouts: two-column grid lines, a single rounded group with
	 * one-pixel-high dividers in normal mode, or straight into content. render() resets gridLine
	 * and mediaRowsGroup, so each render starts new groups.
	 */
	void addMediaRow(LinearLayout row){if(gridMode){
			// A new line starts after every two cells; weightSum 2 keeps a lone last cell at half
			// width, so 5 rows make 3 lines.
			if(gridLine==null||gridLine.getChildCount()==2){gridLine=new LinearLayout(a);gridLine.setWeightSum(2f);content.addView(gridLine);}
			row.setOrientation(LinearLayout.VERTICAL);row.setGravity(Gravity.CENTER);
			// Weighted list columns become full-width stacked parts of the grid cell.
			for(int i=0;i<row.getChildCount();i++){View child=row.getChildAt(i);
				LinearLayout.LayoutParams cell=(LinearLayout.LayoutParams)child.getLayoutParams();
				if(cell.weight>0f){cell.width=-1;cell.height=-2;cell.weight=0f;child.setLayoutParams(cell);}}
			// Each cell takes a fixed dp(132) height and an equal share of the line's width.
			gridLine.addView(row,new LinearLayout.LayoutParams(0,a.dp(132),1));return;}
		if(normal()){if(mediaRowsGroup==null){mediaRowsGroup=new LinearLayout(a);
			mediaRowsGroup.setOrientation(LinearLayout.VERTICAL);mediaRowsGroup.setPadding(a.dp(12),a.dp(4),a.dp(12),a.dp(4));
			SettingsFinish finish=new SettingsFinish(a.dark(),a.dp(16),0);
			finish.grouped=true;mediaRowsGroup.setBackground(finish);
			LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(-1,-2);layout.topMargin=a.dp(12);
			content.addView(mediaRowsGroup,layout);}
			// A divider goes before every row except the first in the group.
			if(mediaRowsGroup.getChildCount()>0){View line=new View(a);line.setBackgroundColor(a.dark()?-13350310:-2299664);mediaRowsGroup.addView(line,new LinearLayout.LayoutParams(-1,a.dp(1)));}
			row.setBackground(null);row.setMinimumHeight(a.dp(48));
			row.setPadding(0,a.dp(4),0,a.dp(4));
			mediaRowsGroup.addView(row);return;}
		content.addView(row);}
	/** Decodes embedded artwork downsampled to at most 256 px per side; oversized or broken data yields null. */
	Bitmap safeArtwork(byte[] data){
		// Same 4 MiB limit as the poll's fingerprint; larger or empty data is never decoded.
		if(data==null||data.length==0||data.length>4194304)return null;
		try{
			// First pass reads only the bounds, so no pixels are allocated before the sample size
			// is known.
			BitmapFactory.Options o=new BitmapFactory.Options(); o.inJustDecodeBounds=true;
			BitmapFactory.decodeByteArray(data,0,data.length,o);
			if(o.outWidth<=0||o.outHeight<=0)return null;
			o.inSampleSize=1;
			while(o.outWidth/o.inSampleSize>256||o.outHeight/o.inSampleSize>256)o.inSampleSize*=2;
			o.inJustDecodeBounds=false;
			return BitmapFactory.decodeByteArray(data,0,data.length,o);
		}catch(RuntimeException|OutOfMemoryError e){return null;}
	}
	/**
	 * URI string of the held item, or empty when there is no player, item or local configuration;
	 * compared against row keys and the key captured at drag start.
	 */
	String heldKey(ExoPlayer p){
		return p!=null&&p.getCurrentMediaItem()!=null&&p.getCurrentMediaItem().localConfiguration!=null
				?p.getCurrentMediaItem().localConfiguration.uri.toString():"";
	}
	/**
	 * Undoes one level: first closes search and clears it, then leaves the folder and restores the
	 * query typed before it was opened. False means nothing was undone, so the back key is not
	 * consumed.
	 */
	boolean stepBack(){
		if(!alive||playerAway)return false;
		if(searchShown){searchShown=false;query.setText("");query.setVisibility(View.GONE);return true;}
		if(folder!=null){folder=null;query.setText(folderQuery);updateFeatureTheme();render();return true;}
		return false;
	}
	void openFolder(String folderKey){
		// The current query is saved for stepBack and the path row, then cleared; the clearing
		// renders through the watcher, and render runs once more at the end.
		folderQuery=query.getText().toString(); folder=folderKey; visibleLimit=90;
		query.setText(""); updateFeatureTheme(); render();
	}
	static void backgrounded(MainActivity act){
		if(current!=null&&current.a==act)current.dismissChildren();
	}
	void dismissChildren(){
		// Iterates a copy because each dismiss listener removes its dialog from children; a
		// failing dismiss is ignored so the others still close.
		for(Dialog child:new ArrayList<>(children)){try{child.dismiss();}catch(RuntimeException e){}}
		children.clear();
	}
	/**
	 * Strip artwork for a video URI: a cached bitmap is used at once; otherwise, from API 29 where
	 * ContentResolver.loadThumbnail exists, a frame is loaded on the thumbs pool. A late frame is
	 * cached but shown only if the strip still shows that key.
	 */
	void miniVideoArt(String uri) {
		if (audio) return; Bitmap cached=cache.get(uri);
		if (cached!=null){ if(miniArt!=null)miniArt.setImageBitmap(cached); return; }
		if (Build.VERSION.SDK_INT < 29) return;
		CancellationSignal sig=new CancellationSignal(); thumbnailSignals.add(sig);
		try{ thumbs.execute(()->{
			if(!alive){thumbnailSignals.remove(sig);return;}
			try{ Bitmap frame=a.getContentResolver().loadThumbnail(Uri.parse(uri),new Size(240,140),sig);
				if(frame==null)return;
				ui.post(()->{
					if(!alive||a.isDestroyed()){frame.recycle();return;}
					cache.put(uri,frame);
					if(miniArt!=null&&uri.equals(miniKey))miniArt.setImageBitmap(frame);});
			}catch(Exception e){}finally{thumbnailSignals.remove(sig);} });
		}catch(RejectedExecutionException e){thumbnailSignals.remove(sig);}
	}
	/**
	 * Replaces the strip with live controls for the held player: art, caption, seek bar, clock,
	 * previous, play/pause, next and expand. Every control reads PlayerActivity.held at tap time
	 * and acts only in normal mode on a non-private player.
	 */
	void buildMini() {
		stopMiniMarquee(); miniMode="live"; miniSavedKey=""; mini.removeAllViews(); LinearLayout row=denseRow();
		row.setBackground(null);
		row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(a.dp(10),a.dp(8),a.dp(4),a.dp(8));
		miniArt=new ImageView(a);
		miniArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
		miniArt.setImageDrawable(audio?FeatureTheme.audioArtwork(a,true):new VideoPlate(a));
		miniArt.setContentDescription("Now playing preview");
		miniArt.setClipToOutline(true);
		miniArt.setOutlineProvider(new ViewOutlineProvider(){
			public void getOutline(View v,Outline o){
				o.setRoundRect(0,0,v.getWidth(),v.getHeight(),a.dp(8));}});
		miniArt.setBackground(new ColorDrawable(a.dark()?-16117218:-2957584));
		row.addView(miniArt,new LinearLayout.LayoutParams(a.dp(52),a.dp(52)));
		// For video the held item's key is recorded before loading its thumbnail, so the strip
		// accepts that frame.
		if(!audio){
			ExoPlayer held=PlayerActivity.held;
			String key=(held==null||held.getCurrentMediaItem()==null
					||held.getCurrentMediaItem().localConfiguration==null)?""
					:held.getCurrentMediaItem().localConfiguration.uri.toString();
			if(key.length()>0){miniKey=key;miniArtPlayer=held;miniVideoArt(key);}
		}
		LinearLayout labels=new LinearLayout(a); labels.setOrientation(LinearLayout.VERTICAL);
		labels.setPadding(a.dp(6),0,a.dp(2),0);
		miniOpen=a.tv("Now playing",12,MediaGlass.text(a));
		miniOpen.setTypeface(Typeface.DEFAULT_BOLD); miniOpen.setSingleLine(true);
		miniOpen.setHorizontallyScrolling(true); miniOpen.setHorizontalFadingEdgeEnabled(true);
		miniOpen.setFadingEdgeLength(a.dp(16));
		miniOpen.setContentDescription("Return to full player");
		labels.addView(miniOpen,new LinearLayout.LayoutParams(-1,-2));
		miniSeek=new MiniSeekBar(a); miniSeek.setContentDescription("Now playing position");
		LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,a.dp(18)); bp.topMargin=a.dp(1);
		labels.addView(miniSeek,bp);
		miniTime=a.tv("",10,MediaGlass.muted(a));miniTime.setSingleLine(true);
		labels.addView(miniTime,new LinearLayout.LayoutParams(-1,-2));
		row.addView(labels,new LinearLayout.LayoutParams(0,-2,1));
		// A seek is committed only if the drag was not cancelled and the same item is still held.
		final boolean[] cancelling={false};
		final ExoPlayer[] dragHeld={null};
		final String[] dragg={""};
		miniSeek.listener=new MiniSeekBar.OnSeek(){
			// The drag start records the held player and its key; the end compares both, so a drag
			// across a track change does not seek the new item.
			public void onStart(){cancelling[0]=false;miniSeeking=true;dragHeld[0]=PlayerActivity.held;
				dragg[0]=heldKey(dragHeld[0]);showMiniSwipe(PlayerActivity.held,miniSeek.getProgress()/1000f);}
			public void onStop(float f,boolean cancelled){
				ExoPlayer held=PlayerActivity.held;
				// Commit example: releasing at fraction 0.4 on a 200,000 ms item seeks to 80,000
				// ms, provided it is seekable and not cancelled.
				if(!cancelled&&held==dragHeld[0]&&dragg[0].equals(heldKey(held))&&normal()&&held!=null
						&&!PlayerActivity.heldPrivate&&held.isCurrentMediaItemSeekable()
						&&held.getDuration()>0)held.seekTo((long)(held.getDuration()*f));
				miniSeeking=false;hideMiniSwipe(held);
			}};
		miniSeek.moveListener=new MiniSeekBar.OnSeekMove(){
			public void onMove(float f){showMiniSwipe(PlayerActivity.held,f);}};
		miniOpen.setOnClickListener(v->reopenHeld());
		final float[] press={0};
		// An upward swipe of more than dp(24) on the caption reopens the player and consumes the
		// release; other touches fall through to the click listener.
		miniOpen.setOnTouchListener((v,e)->{
			if(e.getActionMasked()==MotionEvent.ACTION_DOWN)press[0]=e.getY();
			else if(e.getActionMasked()==MotionEvent.ACTION_UP&&press[0]-e.getY()>a.dp(24)){
				reopenHeld();return true;
			}return false;
		});
		row.addView(rowIcon("prev","Previous track",()->{ExoPlayer held=PlayerActivity.held;if(normal()&&held!=null&&!PlayerActivity.heldPrivate&&held.hasPreviousMediaItem())held.seekToPreviousMediaItem();}),new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
		miniToggle=a.tv("\u25b6", 16, MediaGlass.text(a));
		miniToggle.setGravity(Gravity.CENTER);
		miniToggle.setOnClickListener(v->{ExoPlayer held=PlayerActivity.held;if(normal()&&held!=null&&!PlayerActivity.heldPrivate){if(held.isPlaying())held.pause();else held.play();}});
		row.addView(miniToggle,new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
		row.addView(rowIcon("next","Next track",()->{ExoPlayer held=PlayerActivity.held;if(normal()&&held!=null&&!PlayerActivity.heldPrivate&&held.hasNextMediaItem())held.seekToNextMediaItem();}),new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
		row.addView(rowIcon("up","Expand full player",this::reopenHeld),new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
		row.setOnClickListener(v->reopenHeld()); mini.addView(row);
	}
	void stopMiniMarquee() { if(miniScrollAnim!=null){miniScrollAnim.cancel();miniScrollAnim=null;} }
	/** Scrolls an overflowing caption: hold, scroll to its end, pause, run off, then slide back in. */
	void miniMarquee() {
		TextView open=miniOpen; if(open==null)return;
		open.post(()->{
			if(miniOpen==null)return;int w=miniOpen.getWidth();if(w<=0)return;
			float text=miniOpen.getPaint().measureText(miniOpen.getText().toString());
			stopMiniMarquee(); miniOpen.scrollTo(0,0);
			if(text<=w||miniOpen.getText().length()==0)return;
			// Example with gap 20 px, speed 42 px/s, width 300 and text 500: scroll = 500-300+20 =
			// 220, end = 520, so inward = 1200+5238 = 6438 ms.
			float gap=a.dp(20),scroll=text-w+gap,end=text+gap,speed=a.dp(42);
			long hold=1200L,inward=(long)(scroll/speed*1000f)+hold,pause=900L;
			// Continuing: out = 6438+900+300/42*1000 = 14,480 ms and total = 14,480+7142 = 21,622
			// ms per cycle, repeated forever.
			long out=inward+pause+(long)((end-scroll)/speed*1000f), total=out+(long)(w/speed*1000f);
			android.animation.ValueAnimator animator=android.animation.ValueAnimator.ofFloat(0f,1f);
			animator.setDuration(total);animator.setRepeatCount(android.animation.ValueAnimator.INFINITE);
			animator.setInterpolator(new LinearInterpolator()); miniScrollAnim=animator;
			// The animator stops itself once the caption is gone or detached, so a removed strip
			// leaves no running animation.
			animator.addUpdateListener(e->{if(miniOpen==null||!miniOpen.isAttachedToWindow()){stopMiniMarquee();return;}
				// Phases: hold at 0, scroll to the text's end, pause, scroll until the text and
				// gap have left, then move from -w to 0 so the caption slides back in from the
				// right.
				long t=(long)(((Float)e.getAnimatedValue())*total); float x=t<hold?0:
						t<inward?(float)(t-hold)/(inward-hold)*scroll:t<inward+pause?scroll:
						t<out?scroll+(float)(t-inward-pause)/(out-inward-pause)*(end-scroll):
						(1-(float)(t-out)/(total-out))*-w; miniOpen.scrollTo((int)x,0);});
			animator.start();});
	}
	void reopenHeld() {
		// Reopens the player on the held player's whole playlist at its current index; titles fall
		// back to the URI when missing.
		ExoPlayer held=PlayerActivity.held; if(!normal()||held==null||PlayerActivity.heldPrivate||held.getCurrentMediaItem()==null||held.getCurrentMediaItem().localConfiguration==null)return;
		String[] uris=new String[held.getMediaItemCount()],names=new String[uris.length];
		for(int i=0;i<uris.length;i++){
			MediaItem item=held.getMediaItemAt(i);uris[i]=item.localConfiguration.uri.toString();
			CharSequence title=item.mediaMetadata.title;names[i]=title==null?uris[i]:title.toString();
		}
		a.playMedia(uris,names,held.getCurrentMediaItemIndex(),null,null);
	}
	/**
	 * Strip for the key from a.ph().lastKey: thumbnail or audio artwork, the stored name (or the
	 * key when none is stored) and a disabled bar at the stored position. Play starts from the
	 * loaded list when the key is there, so its neighbours are queued too; otherwise it plays
	 * alone and is stored as last.
	 */
	void buildSavedMini(String key) {
		stopMiniMarquee(); miniMode="saved"; miniSavedKey=key; mini.removeAllViews(); JSONObject record=a.ph().find(key);
		long position=record==null?0:record.optLong("pos"),duration=record==null?0:record.optLong("dur");
		LinearLayout row=denseRow(); row.setBackground(null);
		row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(a.dp(10),a.dp(8),a.dp(4),a.dp(8));
		final String stored=a.ph().lastName(audio); String name=stored.isEmpty()?key:stored;
		if(audio){
			ImageView albumMark=new ImageView(a);
			albumMark.setImageDrawable(FeatureTheme.audioArtwork(a,true));
			albumMark.setContentDescription("Audio track"); miniArt=albumMark;
		}else{
			miniArt=thumbnail(Uri.parse(key));
			miniArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		miniArt.setClipToOutline(true);
		miniArt.setOutlineProvider(new ViewOutlineProvider(){
			public void getOutline(View v,Outline o){
				o.setRoundRect(0,0,v.getWidth(),v.getHeight(),a.dp(8));}});
		miniArt.setBackground(new ColorDrawable(a.dark()?-16117218:-2957584));
		row.addView(miniArt,new LinearLayout.LayoutParams(a.dp(52),a.dp(52)));
		LinearLayout labels=new LinearLayout(a); labels.setOrientation(LinearLayout.VERTICAL);
		labels.setPadding(a.dp(6),0,a.dp(2),0);
		miniOpen=a.tv(PlayerActivity.displayName(name),12,MediaGlass.text(a));
		miniOpen.setTypeface(Typeface.DEFAULT_BOLD); miniOpen.setSingleLine(true);
		miniOpen.setHorizontallyScrolling(true); miniOpen.setHorizontalFadingEdgeEnabled(true);
		miniOpen.setFadingEdgeLength(a.dp(16));
		miniOpen.setContentDescription("Play last "+(audio?"audio":"video"));
		labels.addView(miniOpen,new LinearLayout.LayoutParams(-1,-2));
		miniSeek=new MiniSeekBar(a); miniSeek.setContentDescription("Last played position");
		// Stored position in thousandths, clamped to duration; an unknown duration shows an empty
		// bar and no clock.
		miniSeek.setEnabled(false); miniSeek.setProgress(duration>0?(int)(Math.min(position,duration)*1000L/duration):0);
		LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,a.dp(18)); bp.topMargin=a.dp(1);
		labels.addView(miniSeek,bp);
		miniTime=a.tv(duration>0?(PlayHist.time(Math.min(position,duration))+" / "+PlayHist.time(duration)):"",
				10,MediaGlass.muted(a)); miniTime.setSingleLine(true);
		labels.addView(miniTime,new LinearLayout.LayoutParams(-1,-2));
		row.addView(labels,new LinearLayout.LayoutParams(0,-2,1));
		Runnable open=()->{int i=indexOfKey(key); if(i>=0)launchFromList(i);
			else{a.ph().setLast(audio,key,name); a.playMedia(new String[]{key},new String[]{name},0,null,null);}};
		miniOpen.setOnClickListener(v->open.run()); miniMarquee();
		row.addView(rowIcon("prev","Previous "+(audio?"track":"video"),()->stepSaved(-1)),new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
		miniToggle=a.tv("\u25b6",16,MediaGlass.text(a)); miniToggle.setGravity(Gravity.CENTER);
		miniToggle.setContentDescription("Play"); miniToggle.setOnClickListener(v->open.run());
		row.addView(miniToggle,new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
		row.addView(rowIcon("next","Next "+(audio?"track":"video"),()->stepSaved(1)),new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
		mini.addView(row);
	}
	/** Shows the swipe position as position / total in the strip clock while an audio item is dragged. */
	void showMiniSwipe(ExoPlayer held,float fraction){
		// Only audio items with a known duration get the swipe clock; the fraction is clamped to
		// 0..1 before scaling.
		if(held==null||held.getDuration()<=0||miniTime==null)return;
		String key=heldKey(held);
		if(!MediaIdentity.isAudio(miniTrackAudio(held),key))return;
		miniSwipeOn=true; miniTime.setTextColor(FeatureTheme.dark(a)?-8144897:-16222001);
		miniTime.setText(PlayHist.time((long)(Math.max(0f,Math.min(1f,fraction))*held.getDuration()))
				+" / "+PlayHist.time(held.getDuration()));
	}
	/** Restores the strip clock to current time / total once a drag ends. */
	void hideMiniSwipe(ExoPlayer held){
		// The flag is cleared even when there is no clock, so the poll stops trying to restore it.
		miniSwipeOn=false; if(miniTime==null)return;
		miniTime.setTextColor(MediaGlass.muted(a));
		if(held!=null&&held.getDuration()>0)miniTime.setText(PlayHist.time(held.getCurrentPosition())
				+" / "+PlayHist.time(held.getDuration()));
	}
	/** Position of the stored item in the loaded list, or -1 when it is not listed. */
	int indexOfKey(String key) {
		for(int i=0;i<items.size();i++)if(items.get(i).uri!=null&&key.equals(items.get(i).uri.toString()))return i;
		return -1;
	}
	/**
	 * Same window and start-offset rule as a row tap, but over all loaded items rather than the
	 * filtered rows; the started item is stored through a.ph().setLast.
	 */
	void launchFromList(int index) {
		if(index<0||index>=items.size())return; int start=MediaLibraryPolicy.queueStart(index,items.size()),end=MediaLibraryPolicy.queueEnd(start,items.size());
		String[] p=new String[end-start],n=new String[end-start];
		for(int i=start;i<end;i++){p[i-start]=items.get(i).uri.toString();n[i-start]=items.get(i).name;}
		a.ph().setLast(audio,p[index-start],n[index-start]);
		a.playMedia(p,n,index-start,null,null);
	}
	/** Previous/next relative to the last played item within the loaded list. */
	void stepSaved(int by) {
		// Moves from the stored item's index; a key not in the list, or a step past either end
		// (index 0 with by -1), does nothing.
		if(miniSavedKey.isEmpty())return; int i=indexOfKey(miniSavedKey); if(i<0)return;
		int n=i+by; if(n>=0&&n<items.size())launchFromList(n);
	}
	/** Whether the held item belongs to this section: the last played key of either section decides
	 * first, otherwise the file extension. */
	boolean heldMatchesSection(ExoPlayer p) {
		MediaItem held=p.getCurrentMediaItem();
		// An item without a local configuration counts as matching.
		if(held==null||held.localConfiguration==null)return true;
		String key=held.localConfiguration.uri.toString();
		// Example: with the held key equal to lastKey(true) the Songs page claims it and the video
		// page does not, whatever its extension says.
		if(key.equals(a.ph().lastKey(audio)))return true;
		if(key.equals(a.ph().lastKey(!audio)))return false;
		return audio==isAudioKey(key);
	}
	/** Audio-or-video verdict from the player's current tracks, or null when none are known. */
	static Boolean miniTrackAudio(ExoPlayer p) {
		if(p==null)return null; Tracks t=p.getCurrentTracks();
		if(t==null||t.getGroups().isEmpty())return null;
		boolean video=false,audio=false;
		for(Tracks.Group g:t.getGroups()){
			int type=g.getType();
			if(type==C.TRACK_TYPE_VIDEO)video=true;
			else if(type==C.TRACK_TYPE_AUDIO)
				for(int x=0;x<g.length;x++)if(g.isTrackSupported(x)){audio=true;break;}
		}
		return MediaIdentity.audioFromTracks(true,video,audio);
	}
	/** Audio classification by file extension. */
	static boolean isAudioKey(String k) {
		// Lowercased first, so "SONG.MP3" is classified like "song.mp3".
		k=k.toLowerCase(Locale.ROOT);
		return k.endsWith(".mp3")||k.endsWith(".m4a")||k.endsWith(".flac")||k.endsWith(".aac")
				||k.endsWith(".ogg")||k.endsWith(".wav")||k.endsWith(".opus")||k.endsWith(".wma");
	}
	/**
	 * Card row with a 48 dp minimum height and a 2 dp top gap; used for list rows, folder rows,
	 * the path row and both strip layouts.
	 */
	LinearLayout denseRow() { LinearLayout r=new LinearLayout(a); r.setGravity(Gravity.CENTER_VERTICAL);
		r.setMinimumHeight(a.dp(48)); r.setPadding(a.dp(6),0,a.dp(2),0);
		r.setBackground(MediaGlass.card(a,false));
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(0,a.dp(2),0,0);
		r.setLayoutParams(p); return r; }
	IconView rowIcon(String glyph, String description, Runnable action) {
		IconView icon=new IconView(a,glyph, MediaGlass.text(a)); icon.setPadding(a.dp(14),a.dp(14),a.dp(14),
				a.dp(14));
		icon.setContentDescription(description);
		icon.setOnClickListener(v->action.run()); return icon;
	}
	/**
	 * Catalog tracks are shared as their page text. Local media is shared as a stream with a read
	 * grant, so the receiving app can open the content URI.
	 */
	void shareHeld(){
		ExoPlayer held=PlayerActivity.held;
		if(!normal()||held==null||PlayerActivity.heldPrivate||held.getCurrentMediaItem()==null
				||held.getCurrentMediaItem().localConfiguration==null){
			RabexToast.show(a,"Play normal media before sharing",Toast.LENGTH_SHORT);
			return;
		}
		Uri uri=held.getCurrentMediaItem().localConfiguration.uri;
		AudiusCatalog.Track track=AudiusCatalog.lookup(uri.toString());
		if(track!=null){
			a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_TEXT,track.page),"Share Audius track"));
			return;
		}
		a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("*/*")
				.putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),"Share media"));
	}
	/**
	 * A folder's category is stored under "mediaCat:" plus its key and defaults to Other. Outside
	 * normal mode every folder counts as Other, so only All and Other match anything.
	 */
	boolean matchesCategory(Item item) {
		if(category.equals("All")) return true;
		String stored=normal()?a.sp.getString("mediaCat:"+item.folderKey,"Other"):"Other";
		return category.equals(stored);
	}
	/**
	 * Rebuilds the hidden filter row with the current category highlighted; picking one leaves any
	 * open folder, resets the row limit and re-renders.
	 */
	void buildFilters() {
		filters.removeAllViews();
		for(String label:new String[]{"All","Movies","Series","Personal","Other"}){TextView chip=chip(label);chip.setMinHeight(a.dp(44));
			chip.setBackground(label.equals(category)
					?MediaGlass.card(a,true):null); chip.setTextSize(13.5f); chip.setPadding(a.dp(8),0,a.dp(8),0);
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-2,a.dp(44));
			filters.addView(chip,params);
			chip.setOnClickListener(v->{category=label;folder=null;visibleLimit=90;buildFilters();render();});
		}
	}
	void folderOptions(String folderKey, String label) {
		String[] options=new String[]{"Open folder","Set category"};
		childBuilder().setTitle(label).setItems(options,
				(dialog,i)->{ if(i==0) openFolder(folderKey);
			else{ if(!normal()){RabexToast.show(a,"Folder categories are saved only in normal mode",Toast.LENGTH_SHORT);return;}
				String[] values={"Movies","Series","Personal","Other"};
				childBuilder().setTitle("Folder category").setItems(values,
						(choice,w)->{ if(normal()&&alive&&!playerAway){ a.sp.edit().putString("mediaCat:"+folderKey,values[w]).apply(); render(); } }).show(); } }).show();
	}
	/** Replays the held item through the player with the given tool opened. */
	void openPlayerTool(String tool){
		ExoPlayer held=PlayerActivity.held;
		if(!normal()||held==null||PlayerActivity.heldPrivate){
			RabexToast.show(a,"Start normal playback first",Toast.LENGTH_SHORT);
			return;
		}
		if(held.getCurrentMediaItem()!=null&&held.getCurrentMediaItem().localConfiguration!=null){
			CharSequence title=held.getMediaMetadata().title;
			// The drawer's remaining labels (Equalizer, Sleep timer, Playback and gestures) arrive
			// here as the tool argument to playMedia.
			a.playMedia(new String[]{held.getCurrentMediaItem().localConfiguration.uri.toString()},
					new String[]{title==null?"Media":title.toString()},0,null,null,tool);
		}
	}
	/**
	 * Same permission choice per API level as load(), answered without requesting anything.
	 */
	boolean hasMediaPermission(boolean audioAccess){
		String permission=Build.VERSION.SDK_INT>=33?
				(audioAccess?Manifest.permission.READ_MEDIA_AUDIO:Manifest.permission.READ_MEDIA_VIDEO):
				Manifest.permission.READ_EXTERNAL_STORAGE;
		return a.checkSelfPermission(permission)==PackageManager.PERMISSION_GRANTED;
	}
	void loadHome(){
		// Bumping epoch and cancelling the signal drops any local query still in flight, so its
		// rows cannot land on the Home page.
		epoch++;if(signal!=null)signal.cancel();homeItems.clear();homeLoaded=true;render();
		if(normal()&&!onlineLoaded&&!onlineLoading)OnlineMediaHome.load(this,"");
	}
	void renderHome(){OnlineMediaHome.render(this);}
	/**
	 * Side drawer of navigation and tools. Library, Player, Downloads and App become section
	 * headers; every other label is a row that closes the drawer before acting.
	 */
	void showDrawer(){
		LinearLayout shell=new LinearLayout(a);shell.setOrientation(LinearLayout.VERTICAL);
		shell.setBackground(PopupGlass.surface(a));shell.setPadding(a.dp(16),a.dp(16),
				a.dp(16),a.dp(12));
		shell.addView(a.tv("RABEX Player · "+a.verName(),16,MediaGlass.text(a)));
		ScrollView scroll=new ScrollView(a);LinearLayout column=new LinearLayout(a);
		column.setOrientation(LinearLayout.VERTICAL);scroll.addView(column);
		// List height is the screen height minus dp(180), never less than dp(96).
		shell.addView(scroll,new LinearLayout.LayoutParams(-1,Math.max(a.dp(96),
				a.getResources().getDisplayMetrics().heightPixels-a.dp(180))));
		Dialog dialog=childBuilder().setView(shell).create();
		for(String label:new String[]{"Library","Songs","Folders","Playlists","Favorites",
				"Recent / Resume","Videos","Media storage","Inspect duplicates",
				"Private Space","RABEX Vault","Player","Equalizer","Sleep timer",
				"Playback and gestures","Downloads","Download manager","App","Settings",
				"Network","Send feedback"}){
			if(Arrays.asList(new String[]{"Library","Player","Downloads","App"}).contains(label)){
				TextView header=a.tv(label,12,MediaGlass.muted(a));
				header.setPadding(0,a.dp(10),0,a.dp(4));column.addView(header);continue;
			}
			TextView row=chip(label);row.setBackground(null);PopupGlass.row(row);
			row.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);column.addView(row);
			row.setOnClickListener(v->{dialog.dismiss();
				// Songs, Folders and Videos switch section in place: leave Home, reset folder,
				// category and query, then reload and rebuild navigation.
				if(label.equals("Songs")||label.equals("Folders")||label.equals("Videos")){
					homeMode=false;audio=!label.equals("Videos");allSongs=label.equals("Songs");
					folder=null;category="All";
					screenTitle.setText(audio?"Songs":"Folders");
					query.setText("");load();buildNavigation();
				}else if(label.equals("Favorites")) MediaCenterTools.favorites(this);
				else if(label.equals("Recent / Resume")){if(normal())a.showContinue();}
				else if(label.equals("Media storage")||label.equals("Inspect duplicates"))
					new MediaCenterTools(this).open(label.equals("Inspect duplicates"));
				else if(label.equals("Private Space")){this.dialog.dismiss();a.enterPrivate();}
				else if(label.equals("RABEX Vault")){this.dialog.dismiss();a.t19().openVault();}
				else if(label.equals("Playlists")){
					if(normal())a.showPlaylists();
					else RabexToast.show(a,"Normal playlists unavailable in private mode",Toast.LENGTH_SHORT);
				}
				else if(label.equals("Download manager")){this.dialog.dismiss();a.showHub(0);}
				else if(label.equals("Network")) networkInfo();else if(label.equals("Settings"))a.showSettings();
				else if(label.equals("Send feedback"))a.unavailableFeature("Feedback",
						"A public feedback address has not been set for this beta. Nothing is sent.");
				else openPlayerTool(label);
			});
		}
		TextView close=chip("Close");close.setOnClickListener(v->dialog.dismiss());
		shell.addView(close);dialog.show();Window window=dialog.getWindow();
		// Width is dp(304) or the screen width minus dp(48), whichever is smaller, anchored to the
		// top left.
		if(window!=null){window.setLayout(Math.min(a.dp(304),a.getResources().getDisplayMetrics().widthPixels-
				a.dp(48)),a.getResources().getDisplayMetrics().heightPixels-a.dp(48));
			window.setGravity(Gravity.TOP|Gravity.LEFT);}
	}
	/**
	 * The hint names the online search on Home and local media elsewhere.
	 */
	void updateHomeBar(){if(homeSearchBar==null)return;homeSearchBar.setVisibility(View.VISIBLE);if(homeHint!=null)homeHint.setText(homeMode?"Search Audius":"Search media");}
	LinearLayout inner;
	View featureHero;
	LinearLayout homeSearchBar; TextView homeHint;
	/**
	 * Rebuilds the hero for the current page (page 2 for Songs outside Home, 1 otherwise) with the
	 * same back and drawer actions, drops the compact header, and moves the search control to the
	 * front of the search bar. Only in normal mode; the new hero is inserted at index 0 of the
	 * body.
	 */
	void updateFeatureTheme(){if(body==null||dialog==null||!normal())return;int page=audio&&!homeMode?2:1;
		FeatureTheme.pages.put(dialog,page);body.setBackground(FeatureTheme.surface(a,page,false));if(featureHero!=null){body.removeView(featureHero);featureHero=null;} if(compactMediaHeader!=null)body.removeView(compactMediaHeader);featureHero=FeatureTheme.hero(a,page,()->{if(homeMode||folder==null)dialog.dismiss();else stepBack();},()->showDrawer());if(heroSearchControl!=null&&heroGridControl!=null){if(homeMode&&homeSearchBar!=null){homeSearchBar.setVisibility(View.VISIBLE);ViewParent parent=heroSearchControl.getParent();if(parent instanceof ViewGroup)((ViewGroup)parent).removeView(heroSearchControl);parent=heroGridControl.getParent();if(parent instanceof ViewGroup)((ViewGroup)parent).removeView(heroGridControl);heroSearchControl.setBackground(null);heroGridControl.setBackground(null);homeSearchBar.addView(heroSearchControl,0,new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));}else if(homeSearchBar!=null){homeSearchBar.setVisibility(View.VISIBLE);ViewParent parent=heroSearchControl.getParent();if(parent instanceof ViewGroup)((ViewGroup)parent).removeView(heroSearchControl);parent=heroGridControl.getParent();if(parent instanceof ViewGroup)((ViewGroup)parent).removeView(heroGridControl);heroSearchControl.setBackground(null);heroGridControl.setBackground(null);homeSearchBar.addView(heroSearchControl,0,new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));}}body.addView(featureHero,0);if(featureHero.getLayoutParams()instanceof LinearLayout.LayoutParams)((LinearLayout.LayoutParams)featureHero.getLayoutParams()).setMargins(0,0,0,0);updateHomeBar();}
	/**
	 * Moves the local actions row to index min(1, childCount) of its column on audio, Home or
	 * folder pages, then rebuilds the bottom navigation. Home, Videos and Music are highlighted by
	 * mode; a tap stores mediaLibraryAudio in normal mode, resets folder and query, reloads and
	 * rebuilds.
	 */
	void buildNavigation(){updateFeatureTheme();if(homeLocalActions!=null&&(audio||homeMode||folder!=null)){ViewParent parent=homeLocalActions.getParent();if(parent instanceof ViewGroup)((ViewGroup)parent).removeView(homeLocalActions);(normal()&&inner!=null?inner:body).addView(homeLocalActions,Math.min(1,normal()&&inner!=null?inner.getChildCount():body.getChildCount()));}if(nav!=null&&nav.getParent()!=null)((ViewGroup)nav.getParent()).removeView(nav);nav=new LinearLayout(a);String[] labels={"Home","Videos","Music"};String[] glyphs={"home","pip","music"};for(int i=0;i<3;i++){final int position=i;LinearLayout item=new LinearLayout(a);item.setOrientation(LinearLayout.VERTICAL);item.setGravity(Gravity.CENTER);int selected=homeMode?0:(audio?2:1);IconView icon=new IconView(a,glyphs[i],i==selected?MediaGlass.blue(a):MediaGlass.muted(a));icon.setBackground(MediaGlass.iconGlass(a));item.addView(icon,new LinearLayout.LayoutParams(a.dp(17),a.dp(17)));TextView label=a.tv(labels[i],8,MediaGlass.text(a));label.setGravity(Gravity.CENTER);item.addView(label);nav.addView(item,new LinearLayout.LayoutParams(0,a.dp(39),1));item.setContentDescription(labels[i]);item.setOnClickListener(v->{if(position==0){homeMode=true;folder=null;query.setText("");screenTitle.setText("Media Player");}else if(position==1||position==2){homeMode=false;audio=position==2;allSongs=position==2;if(normal())a.sp.edit().putBoolean("mediaLibraryAudio",audio).apply();folder=null;category="All";screenTitle.setText(homeMode?"Media Player":(audio?"Songs":"Folders"));query.setText("");buildFilters();}else if(position==3){networkInfo();return;}else{showDrawer();return;}load();buildNavigation();});}nav.setBackground(FeatureTheme.surfaceFlat(a,audio?2:1));body.addView(nav,new LinearLayout.LayoutParams(-1,-2));}
	/**
	 * Connection type comes from the active network's transports, and the metered row appears only
	 * when capabilities are known; neither is a reachability test.
	 */
	void networkInfo(){ConnectivityManager manager=(ConnectivityManager)a.getSystemService(Context.CONNECTIVITY_SERVICE);Network network=manager.getActiveNetwork();NetworkCapabilities capabilities=manager.getNetworkCapabilities(network);String connection=capabilities==null?"Offline":capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)?"Wi-Fi":capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)?"Mobile data":"Connected";PlainPopupCard card=new PlainPopupCard(a,"Network",childBuilder());card.row("wifi","Connection",connection);if(capabilities!=null)card.row("info","Data usage policy",manager.isActiveNetworkMetered()?"Metered connection":"Unmetered connection");card.note("Android connection status only. This is not an internet speed or reachability test.");card.builder.setPositiveButton("Done",null);card.show();}
	/**
	 * The queue is cleared first so no new load starts, then running loads are cancelled while
	 * holding the list's lock, which iteration over a synchronized list requires.
	 */
	void cancelThumbnails() { thumbs.getQueue().clear(); synchronized (thumbnailSignals) {
			for (CancellationSignal thumbnailSignal : thumbnailSignals) thumbnailSignal.cancel();
			thumbnailSignals.clear(); } }
	/**
	 * An image starting with a play icon, swapped for a cached or loaded frame. The load is tagged
	 * with drawEpoch, so a frame that finishes after the next render is recycled instead of shown.
	 */
	ImageView thumbnail(Uri uri) {
		ImageView thumb=new ImageView(a); thumb.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->{
			// In grid cells addMediaRow sets width to -1, and height then follows a 16:9 ratio
			// clamped between dp(36) and dp(56): a 160 px wide cell gives 90, then the dp(56) cap.
			if(thumb.getParent()instanceof LinearLayout&&thumb.getLayoutParams().width==-1){int h=Math.max(a.dp(36),Math.min(a.dp(56),(r-l)*9/16));if(thumb.getLayoutParams().height!=h){thumb.getLayoutParams().height=h;thumb.setLayoutParams(thumb.getLayoutParams());}}});
		thumb.setScaleType(ImageView.ScaleType.CENTER_CROP); thumb.setBackground(a.round(-1969665,12));
		thumb.setClipToOutline(true); thumb.setImageResource(android.R.drawable.ic_media_play); String key=uri.toString();
		Bitmap cached=cache.get(key); if(cached!=null){thumb.setImageBitmap(cached);return thumb;}
		if(Build.VERSION.SDK_INT>=29){
			final int generation=drawEpoch; final CancellationSignal signal=new CancellationSignal();
			thumbnailSignals.add(signal); try{ thumbs.execute(()->{ if(!alive||generation!=drawEpoch){thumbnailSignals.remove(signal);return;} try{
							final Bitmap frame=a.getContentResolver().loadThumbnail(uri,new Size(240,140),signal);
							if(frame==null)return;
							// Checked again on the UI thread, because a render or dismissal may
							// have happened while the frame was loading.
							ui.post(()->{if(!alive||generation!=drawEpoch||a.isDestroyed()){frame.recycle();return;} cache.put(key,frame);thumb.setImageBitmap(frame);});}
						catch(Exception ignored){}finally{ thumbnailSignals.remove(signal); }});}catch(RejectedExecutionException e){thumbnailSignals.remove(signal);} }
		else thumb.setImageResource(android.R.drawable.ic_media_play);
		return thumb; }
	/**
	 * The argument decides whether RabexFooter is applied on show; newChildBuilder is the variant
	 * that applies it.
	 */
	AlertDialog.Builder childBuilder(){return childBuilder(false);}
	AlertDialog.Builder newChildBuilder(){return childBuilder(true);}
	/** Builder for dialogs owned by the library: tracked for dismissal, secured in private mode, and
	 * closed as soon as they show while the library is gone, away or locked. */
	AlertDialog.Builder childBuilder(boolean optionB){String appearanceRoute=RabexAppearance.captureRoute();AlertDialog.Builder b=new AlertDialog.Builder(a,a.dark()?R.style.UcDlgD:R.style.UcDlgL){@Override public AlertDialog create(){AlertDialog d=super.create();children.add(d);
		if(!normal()&&d.getWindow()!=null)MainActivity.secureWindow(d.getWindow());d.setOnShowListener(sh->{
			if(optionB) RabexFooter.apply(d);
			// The appearance route captured when the builder was made is applied on show; the
			// dialog then closes itself if the library is gone, covered by the player, paused or
			// locked at that moment.
			MediaGlass.themeDialog(d);RabexAppearance.applyDialog(d,appearanceRoute);if(!alive||playerAway||a.motionPaused||a.lockShowing){d.dismiss();return;}
			if(!normal()&&d.getWindow()!=null)MainActivity.secureWindow(d.getWindow());});d.setOnDismissListener(sh->children.remove(d));return d;}
		// show() goes through the overridden create(), so dialogs shown directly are tracked in
		// children as well.
		@Override public AlertDialog show(){AlertDialog d=create();d.show();return d;}};
		return b;}
}
