/*
 * Runs a developer-only browser self-test and a maintenance screen over the activity's stored
 * preferences. The lab first fills an ordered result map with placeholder rows and records
 * synchronous device checks. It then loads a local page into a hidden WebView; that page's finish
 * callback runs a JavaScript probe, reads an IndexedDB result 1.5 s later, marks the network rows
 * and calls one shared finish runnable, which dismisses the progress dialog, destroys the WebView
 * and shows the report. A 32 second timer posts the same runnable, and a flag lets only the first
 * call act. The maintenance half inspects listed preference keys through RecoveryPlan and can
 * stage removal of rows, committing a recovery copy and the trimmed list together.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Developer tools: Browser Test Lab (this file's first half) and Maintenance and repair
 * (the second half).
 */
public class Tools22 {
	final MainActivity a;
	Tools22(MainActivity a){this.a=a;}
	void toast(String s){RabexToast.show(a,s,Toast.LENGTH_SHORT);}
	/**
	 * Insertion order is kept, so the report lists rows in the order lab() first put them; putting
	 * a name again replaces its value without moving it.
	 */
	LinkedHashMap<String,String[]> res; // test name → {PASS|WARNING|FAIL|NOT SUPPORTED|NOT TESTED, detail}
	/**
	 * Created fresh on each run and destroyed by the finish runnable.
	 */
	WebView tw;
	/**
	 * Set at the start of lab() and cleared only by the finish runnable, so a second run is
	 * refused until the first reports.
	 */
	boolean running;
	final Handler ui=new Handler(Looper.getMainLooper());
	/**
	 * Later results for a name overwrite its placeholder.
	 */
	void put(String name,String status,String detail){synchronized(this){res.put(name,new String[]{status,detail});}}

	void lab(){
		// Silently does nothing on non-developer builds or when normalRecovery() is false.
		if(!a.developerBuild()||!normalRecovery())return;
		if(running){toast("Tests are already running");return;}
		// A new map each run, so "Run again" from the report never shows stale results.
		running=true;res=new LinkedHashMap<>();
		String[] names={"WebView initialization","JavaScript","DOM storage (localStorage)","Cookies",
			"IndexedDB","WebGL","Video playback (codecs)","Audio playback (codecs)",
			"Network connectivity","HTTPS connection","Page loading","URL navigation",
			"Back / Forward","Downloads (engine and storage)","File upload (file picker)",
			"Camera permission","Microphone permission","Notification permission",
			"Picture-in-picture","Tab state","Bookmark storage","History storage",
			"Settings persistence"};
		// Every name starts as NOT TESTED, so a check that is never reached still appears in the
		// report with that status.
		for(String n:names)put(n,"NOT TESTED","Not run yet");
		for(String n:LabCoverage.NAMES)put(n,"NOT TESTED",LabCoverage.detail(n));
		PlainPopupCard pc=new PlainPopupCard(a,"Running real tests",a.ab());
		pc.row("clock","Up to 30 seconds...",null);pc.body.addView(new ProgressBar(a),
			new LinearLayout.LayoutParams(a.dp(32),a.dp(32)));pc.closeView.setVisibility(View.GONE);
		final AlertDialog dlg=pc.builder.setCancelable(false).create();pc.dialog=dlg;dlg.show();
		// A one-element array because the lambda can capture only effectively final locals;
		// whichever caller reaches finish first sets it, and any later call returns at once.
		final boolean[] fin={false};
		final Runnable finish=()->{if(fin[0])return;fin[0]=true;running=false;
			try{dlg.dismiss();}catch(Throwable ignored){}
			try{if(tw!=null){tw.destroy();tw=null;}}catch(Throwable ignored){}
			report();};
		// Fallback if the probe chain never completes, for example when the page never finishes
		// loading; it still fires after an early finish but then hits the fin guard.
		ui.postDelayed(finish,32000);
		// One catch covers this block, so an exception is recorded against the file-picker row
		// while earlier rows keep their results and later rows in the block stay NOT TESTED.
		try{ // sync environment tests
			PackageManager pm=a.getPackageManager();
			put("Picture-in-picture",pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)?"PASS":"NOT SUPPORTED",
				pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)?"Device supports PiP":"Device reports no PiP feature");
			perm("Camera permission",android.Manifest.permission.CAMERA,PackageManager.FEATURE_CAMERA_ANY,pm);
			perm("Microphone permission",android.Manifest.permission.RECORD_AUDIO,PackageManager.FEATURE_MICROPHONE,pm);
			NotificationManager nm=(NotificationManager)a.getSystemService(Context.NOTIFICATION_SERVICE);
			boolean on=nm.areNotificationsEnabled();
			put("Notification permission",on?"PASS":"FAIL",on?"App notifications are allowed":"Notifications are blocked in Android settings");
			// Only asks the package manager whether any activity handles an openable any-type
			// GET_CONTENT intent; nothing is launched.
			boolean fp=!pm.queryIntentActivities(new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT)
				.setType("*/*").addCategory(android.content.Intent.CATEGORY_OPENABLE),0).isEmpty();
			put("File upload (file picker)",fp?"PASS":"FAIL",fp?"A file picker app is available (picker itself was not opened)":"No app can pick files");
		}catch(Throwable t){put("File upload (file picker)","FAIL",String.valueOf(t));}
		// The index must lie within the list: with 3 tabs, cur 0 to 2 passes and cur 3 or -1
		// fails.
		try{boolean ok=!a.tabs.isEmpty()&&a.cur>=0&&a.cur<a.tabs.size()&&a.tab()!=null;
			put("Tab state",ok?"PASS":"FAIL",a.tabs.size()+" tab(s), current index "+a.cur);}
		catch(Throwable t){put("Tab state","FAIL",String.valueOf(t));}
		storageTests();
		downloadTest();
		// Stays false if the connectivity lookup throws.
		boolean net=false;
		try{NetworkInfo ni=((ConnectivityManager)a.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			net=ni!=null&&ni.isConnected();
			put("Network connectivity",net?"PASS":"FAIL",net?"Connected ("+ni.getTypeName()+")":"No active network");
		}catch(Throwable t){put("Network connectivity","FAIL",String.valueOf(t));}
		// If the WebView cannot be built, finish runs immediately and the return skips every
		// probe, so the report shows only the rows gathered so far.
		try{tw=new WebView(a);
			WebSettings ws=tw.getSettings();ws.setJavaScriptEnabled(true);ws.setDomStorageEnabled(true);
			put("WebView initialization","PASS","WebView "+(WebView.getCurrentWebViewPackage()==null?"":WebView.getCurrentWebViewPackage().versionName));
		}catch(Throwable t){put("WebView initialization","FAIL",String.valueOf(t));finish.run();return;}
		final boolean netOk=net;
		tw.setWebViewClient(new WebViewClient(){
			@Override public void onPageFinished(WebView v,String u){
				// Only the lab's own base URL starts the probe, so other page loads in this
				// WebView are ignored.
				if("https://uct-test.invalid/".equals(u)||u!=null&&u.startsWith("https://uct-test.invalid"))featureProbe(v,netOk,finish); // local lab only, no network
			}
		});
		// Giving the inline HTML a base URL gives the page an https origin for the localStorage,
		// cookie and IndexedDB probes to run against.
		tw.loadDataWithBaseURL("https://uct-test.invalid/","<html><body>Rabex Browser test</body></html>","text/html","utf-8",null);
	}

	/**
	 * Three outcomes: no hardware gives NOT SUPPORTED, a granted permission gives PASS, and
	 * anything else gives NOT TESTED; nothing is requested.
	 */
	void perm(String label,String perm,String feat,PackageManager pm){
		String s;String d;
		if(!pm.hasSystemFeature(feat)){s="NOT SUPPORTED";d="Device has no such hardware";}
		else if(a.checkSelfPermission(perm)==PackageManager.PERMISSION_GRANTED){s="PASS";d="Granted to the app";}
		else{s="NOT TESTED";d="Not granted yet. Sites ask when they need it; grant it in Android settings to test";}
		put(label,s,d);
	}
	/**
	 * Read-only: settings are never written, and the two lists are only parsed.
	 */
	void storageTests(){
		put("Settings persistence","NOT TESTED","No user preference writes. Requires explicit disposable-store roundtrip and failure testing.");
		for(String[] m:new String[][]{{"Bookmark storage","bookmarks"},{"History storage","history"}})
			try{Object v=a.sp.getAll().get(m[1]);
				if(v==null)put(m[0],"NOT TESTED","No saved list; no data created");else if(!(v instanceof String))put(m[0],"FAIL","Unexpected stored type; retained unchanged");else{new JSONArray((String)v);put(m[0],"PASS","Saved JSON parses only. No copy/write/delete or disk persistence test.");}
			}catch(Exception e){put(m[0],"FAIL","Saved list is unreadable; retained unchanged");}
	}
	void downloadTest(){
		put("Downloads (engine and storage)","NOT TESTED","No test file write or download started. Needs explicit disposable destination and real download test.");
	}
	/**
	 * All synchronous checks run in one script that returns a JSON string; IndexedDB opens
	 * asynchronously, so its outcome is parked in window.__idb and read back later.
	 */
	void featureProbe(WebView v,boolean net,Runnable finish){
		v.evaluateJavascript("(function(){var r={};r.js=1+1;try{localStorage.setItem('t','1');r.ls=localStorage.getItem('t')==='1';localStorage.removeItem('t')}catch(e){r.ls=false;r.lse=''+e}"+
			"try{document.cookie='uct_t=1; path=/';r.ck=document.cookie.indexOf('uct_t=1')>=0;document.cookie='uct_t=; Max-Age=0; path=/'}catch(e){r.ck=false}"+
			"try{var c=document.createElement('canvas');r.gl=!!(c.getContext('webgl2')||c.getContext('webgl'))}catch(e){r.gl=false}"+
			"var m=document.createElement('video');r.v264=m.canPlayType('video/mp4; codecs=\"avc1.42E01E\"');r.vweb=m.canPlayType('video/webm; codecs=\"vp8\"');"+
			"var au=document.createElement('audio');r.amp3=au.canPlayType('audio/mpeg');r.aaac=au.canPlayType('audio/mp4; codecs=\"mp4a.40.2\"');"+
			"window.__idb='wait';try{var q=indexedDB.open('uct_t');q.onsuccess=function(){q.result.close();indexedDB.deleteDatabase('uct_t');window.__idb='ok'};q.onerror=function(){window.__idb='err'}}catch(e){window.__idb='err'}"+
			"return JSON.stringify(r)})()",s->{
			// evaluateJavascript hands back the return value JSON-encoded, so a returned string
			// arrives quoted; nextValue() unwraps it to the raw JSON text, which is then parsed
			// into the object.
			try{JSONObject r=new JSONObject(new JSONTokener(s).nextValue().toString());
				// optInt gives 0 when "js" is missing, so a broken result reads "1+1 evaluated to
				// 0" and fails.
				put("JavaScript",r.optInt("js")==2?"PASS":"FAIL","1+1 evaluated to "+r.optInt("js"));
				put("DOM storage (localStorage)",r.optBoolean("ls")?"PASS":"FAIL",r.optBoolean("ls")?"Write and read worked":"localStorage failed "+r.optString("lse"));
				put("Cookies",r.optBoolean("ck")?"PASS":"FAIL",r.optBoolean("ck")?"Cookie written and read back":"Cookie could not be set (cookies blocked?)");
				put("WebGL",r.optBoolean("gl")?"PASS":"NOT SUPPORTED",r.optBoolean("gl")?"WebGL context created":"WebGL context unavailable");
				String v264=r.optString("v264"),vweb=r.optString("vweb");
				// canPlayType returns "", "maybe" or "probably"; either codec being non-empty is
				// PASS, for example "probably" and "" give PASS with "H.264: probably, WebM VP8:
				// no".
				put("Video playback (codecs)",v264.isEmpty()&&vweb.isEmpty()?"NOT SUPPORTED":"PASS",
					"canPlayType H.264: "+disp(v264)+", WebM VP8: "+disp(vweb)+". No video was played");
				String amp3=r.optString("amp3"),aaac=r.optString("aaac");
				put("Audio playback (codecs)",amp3.isEmpty()&&aaac.isEmpty()?"NOT SUPPORTED":"PASS",
					"canPlayType MP3: "+disp(amp3)+", AAC: "+disp(aaac)+". No sound was played");
			}catch(Throwable t){put("JavaScript","FAIL","Probe could not run: "+t);}
		});
		// Runs 1.5 s after the probe is posted, and its callback continues the chain into
		// navTests, which ends the run.
		ui.postDelayed(()->v.evaluateJavascript("(function(){return window.__idb||'none'})()",res->{
			// Strips the JSON quotes, so a quoted ok becomes ok; a null result becomes "" and is
			// reported as "Open failed".
			String irs=res==null?"":res.replace("\"","");
			put("IndexedDB",irs.equals("ok")?"PASS":irs.equals("wait")?"FAIL":"FAIL",
				irs.equals("ok")?"Database opened and deleted":irs.equals("wait")?"Open timed out":"Open failed");
			navTests(v,net,finish);
		}),1500);
	}
	/**
	 * Shows an empty canPlayType answer as "no".
	 */
	String disp(String s){return s.isEmpty()?"no":s;}
	/**
	 * Marks the four network rows NOT TESTED without loading anything, then ends the run.
	 */
	void navTests(WebView v,boolean net,Runnable finish){
		String[] skipped={"HTTPS connection","Page loading","URL navigation","Back / Forward"};
		for(String name:skipped)put(name,"NOT TESTED","No external requests from this local lab. Requires explicit disclosed network destinations and native acceptance.");
		finish.run();
	}
	/**
	 * Progress of runNav: 0 waits for the first page, 1 for the second, 2 for the back navigation,
	 * and 9 marks it done; every value of 4 or more stops further handling.
	 */
	int step=0;
	/**
	 * Replaces the WebView client and steps through load, second load, back and a forward check,
	 * with each page-finished event advancing step.
	 */
	void runNav(WebView v,Runnable finish){
		step=0;
		v.setWebViewClient(new WebViewClient(){
			@Override public void onReceivedError(WebView x,WebResourceRequest r,WebResourceError e){
				// Only a main-frame error before completion counts; setting step to 9 makes later
				// callbacks ignore the run.
				if(r.isForMainFrame()&&step<4){step=9;put("Page loading","FAIL","Error "+e.getErrorCode()+" "+e.getDescription());put("URL navigation","NOT TESTED","Page did not load");put("Back / Forward","NOT TESTED","Page did not load");finish.run();}
			}
			@Override public void onPageFinished(WebView x,String u){
				// Skips data: pages and the local lab page so they cannot advance the sequence.
				if(u==null||u.startsWith("data:")||u.contains("uct-test.invalid")||step>=4)return;
				if(step==0&&u.startsWith("https://example.com/")&&!u.contains("uct=2")){step=1;put("Page loading","PASS","Loaded https://example.com/ title: "+x.getTitle());x.loadUrl("https://example.com/?uct=2");}
				else if(step==1&&u.contains("uct=2")){step=2;put("URL navigation","PASS","Navigated to second URL");if(!x.canGoBack()){put("Back / Forward","FAIL","canGoBack false after two loads");step=9;finish.run();}else x.goBack();}
				else if(step==2&&!u.contains("uct=2")){step=3;boolean f=x.canGoForward();put("Back / Forward",f?"PASS":"FAIL",f?"Went back, forward is available":"Went back but canGoForward is false");step=9;finish.run();}
			}
		});
		v.loadUrl("https://example.com/");
	}
	/**
	 * Counts statuses; any status other than PASS, FAIL, NOT SUPPORTED or WARNING is counted as
	 * not tested.
	 */
	void report(){
		// The one-element holder lets the row lambdas below reach the dialog.
		LinearLayout c=a.mbody();final Dialog[] holder=new Dialog[1];
		holder[0]=a.mpage("Browser Test Lab",c);
		StringBuilder share=new StringBuilder("Rabex Browser Test Lab\n");
		int pass=0,fail=0,notSup=0,notTested=0,warning=0;
		for(Map.Entry<String,String[]> e:res.entrySet()){String st=e.getValue()[0];
			if(st.equals("PASS"))pass++;else if(st.equals("FAIL"))fail++;else if(st.equals("NOT SUPPORTED"))notSup++;else if(st.equals("WARNING"))warning++;else notTested++;
			share.append(st).append("  ").append(e.getKey()).append(": ").append(e.getValue()[1]).append('\n');}
		c.addView(a.tv(pass+" pass, "+fail+" fail, "+notSup+" not supported, "+notTested+" not tested, "+warning+" warnings. PASS applies only to each stated probe; NOT TESTED areas were not run.",13.5f,a.cText()));
		for(Map.Entry<String,String[]> e:res.entrySet())c.addView(a.mrow(e.getValue()[0]+"  "+e.getKey(),e.getValue()[1],null));
		// Dismisses the report and calls lab() again, which rechecks the build and recovery gates
		// and resets the results.
		c.addView(a.mrow("Run again",null,()->{holder[0].dismiss();lab();}));
		c.addView(a.mrow("Share report","Plain text, nothing is uploaded",()->a.shareText("Rabex Browser Test Lab",share.toString())));
		holder[0].show();
	}
	// ---- Maintenance and repair ----

	boolean valid(JSONObject o,String k){
		// A null object is invalid. For "url" a missing url reads as "" and is accepted along with
		// the listed schemes; "note" needs a text or a title; any other kind needs a name and a
		// tabs array.
		if(o==null)return false;
		if(k.equals("url")){String u=o.optString("url");return u.startsWith("http://")||u.startsWith("https://")
			||u.startsWith("file:")||u.startsWith("content:")||u.startsWith("about:")||u.equals("");}
		if(k.equals("note"))return !o.optString("text").isEmpty()||!o.optString("title").isEmpty();
		return !o.optString("name").isEmpty()&&o.optJSONArray("tabs")!=null;}
	boolean strictUrl(JSONObject o){return !o.optString("url").isEmpty();}
	/**
	 * Each row: preference key, display label, and the kind passed to valid().
	 */
	static final String[][] LISTS={{"bookmarks","Bookmarks","url"},{"history","History","url"},
		{"tabs","Saved tabs","url"},{"closedTabs","Recently closed","url"},
		{"watches","Watched pages","url"},{"notes","Notes","note"},{"workspaces","Workspaces","ws"}};

	/**
	 * Sums file lengths recursively; an unlistable directory adds 0 and any exception is
	 * swallowed, so the total can be partial.
	 */
	long dirSize(File f){long s=0;try{if(f.isFile())return f.length();File[] c=f.listFiles();
		if(c!=null)for(File k:c)s+=dirSize(k);}catch(Throwable t){}return s;}
	void del(File f){}

	/**
	 * True only when all four activity flags are false.
	 */
	boolean normalRecovery(){return !a.privateWorldActive&&!a.tab().incognito&&!a.lockShowing&&!a.motionPaused;}
	void maintenance(){
		if(!a.developerBuild()||!normalRecovery())return;
		LinearLayout col=a.mbody();Dialog dlg=a.mpage("Maintenance and repair",col);
		col.addView(a.tv("Read-only detection first. Only non-object rows can be staged for removal, each exact index/value shown; missing fields are attention, never automatic deletion. No reset of unreadable data. Recovery copy + change must persist together. Cache/download/Vault contents never swept here.",12,a.cSub()));
		// Covers more keys than LISTS; each is reported in this order.
		final String[] keys={"bookmarks","history","tabs","closedTabs","watches","notes","workspaces","ws2Sessions","research","downloads"};
		for(String k:keys){Object raw=a.sp.getAll().get(k);
			// A missing key is shown, never created.
			if(raw==null){col.addView(a.mrow(k,"No stored preference",null));continue;}
			if(!(raw instanceof String)){col.addView(a.mrow(k,"Problem: wrong stored type, retained unchanged",null));continue;}
			try{RecoveryPlan plan=new RecoveryPlan((String)raw);int blanks=0;
				// Empty rows are counted for display only and stay in the data.
				for(int i=0;i<plan.kept.length();i++)if(plan.kept.optJSONObject(i).length()==0)blanks++;
				// The row is clickable only when the plan would change something; raw is captured
				// so stageRepair can later tell whether the stored value moved.
				col.addView(a.mrow(k,plan.kept.length()+" object rows | "+plan.removed.length()+" non-object rows | empty objects "+blanks+" (retained)",
					plan.changed()?(()->stageRepair(k,(String)raw,dlg)):null));
			}catch(Exception e){col.addView(a.mrow(k,"Unreadable/over1MiB: retained, no reset offered",null));}}
		// Counts keys with the recovery_ or broken_ prefix; stageRepair writes the recovery_ ones.
		int copies=0;for(String key:a.sp.getAll().keySet())if(key.startsWith("recovery_")||key.startsWith("broken_"))copies++;
		col.addView(a.mrow("Recovery copies",copies+" retained; no bulk deletion",null));
		col.addView(a.mrow("Crash / safe state","Crash count "+a.sp.getInt("crashCount",0)+" | crash-loop marker "+a.sp.getInt("crashLoop",0)+" | safeMode "+a.sp.getBoolean("safeMode",false)+"; counters not proof of current fault",null));
		col.addView(a.mrow("Storage inspection","Read-only inventory, no temporary-file wipe here",()->{
			// The gate is checked again at tap time because the state may have changed since the
			// page opened.
			if(normalRecovery())new StorageCenter(a).show();}));
		col.addView(a.mrow("Health Center","Database/download/player/migration state may remain unknown",()->{
			if(normalRecovery())HealthCenter.show(a);}));
		// Captured when the page is built; the button writes its inverse.
		boolean safe=a.sp.getBoolean("safeMode",false);
		col.addView(a.mrow(safe?"Safe Start is ON":"Safe Start is off","Existing reversible mode; data retained",()->
			PlainPopupCard.present(a,a.ab(),safe?"Return to normal mode?":"Restart in Safe Start?",
				"Changes only Safe Start setting and restarts. Saved data is kept.")
				.setPositiveButton("Restart",(d,w)->{if(!normalRecovery())return;
					// commit() is synchronous and reports success, so the restart, which exits the
					// process, happens only after the write is confirmed.
					if(a.sp.edit().putBoolean("safeMode",!safe).commit())restart();else toast("Could not confirm persistence; restart not requested");})
				.setNegativeButton("Cancel",null).show()));
		dlg.show();
	}

	void stageRepair(String key,String raw,final Dialog parent){
		if(!normalRecovery())return;
		try{RecoveryPlan plan=new RecoveryPlan(raw);
			if(!plan.changed())return;
			// Previews over 12000 characters are refused rather than truncated, so the user always
			// sees every row being removed.
			if(plan.preview().length()>12000){toast("Too many rows for exact preview; no change made");return;}
			PlainPopupCard.present(a,a.ab(),"Remove these exact non-object rows from "+key+"?",plan.preview()+"\nAll object rows stay. A full raw recovery copy is saved in the same preference commit; no unreadable-data reset.")
				.setPositiveButton("Remove listed rows",(d,w)->{if(!normalRecovery())return;
					// If the stored value no longer equals the text that was staged, nothing is
					// written.
					if(!Objects.equals(raw,a.sp.getAll().get(key))){toast("Data changed; inspect again");return;}
					// The UUID suffix gives each copy its own key, so repeated repairs never
					// overwrite an earlier copy; both puts share one editor and are written by one
					// commit.
					String copy="recovery_"+key+"_"+UUID.randomUUID();SharedPreferences.Editor ed=a.sp.edit();ed.putString(copy,raw);ed.putString(key,plan.kept.toString());
					// On success the page is rebuilt so the counts reflect the trimmed list.
					if(!ed.commit())toast("Persistence unconfirmed; inspect data before retrying");else{toast("Listed rows removed; recovery copy saved");parent.dismiss();maintenance();}})
				.setNegativeButton("Cancel",null).show();
		}catch(Exception e){toast("Cannot stage this data; nothing changed");}
	}

	void repairList(String[] p,int idx,final Dialog parent){
		// Stages a repair from the current stored value; a missing or non-String value does
		// nothing.
		Object raw=a.sp.getAll().get(p[0]);if(raw instanceof String)stageRepair(p[0],(String)raw,parent);}

	void restart(){
		// A null launch intent makes addFlags throw, which lands in the catch and asks the user to
		// restart by hand.
		try{Intent in=a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// After 250 ms the launch intent starts, the task's activities finish and the process
			// exits, so the app comes back through its launch activity.
			ui.postDelayed(()->{a.startActivity(in);a.finishAffinity();Runtime.getRuntime().exit(0);},250);
		}catch(Throwable t){toast("Please close and reopen the app");}
	}
}
