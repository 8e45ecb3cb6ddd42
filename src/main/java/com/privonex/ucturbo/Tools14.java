/*
 * Helpers a browser activity uses for on-device diagnostics, encrypted backups, automation
 * permissions and a habits summary, all kept in the activity's shared preferences. Tab load timing
 * is split across two calls: started records a start time and finished turns it into a running
 * average that the diagnostics screen reads. Encrypted export needs a fixed order of steps: the
 * password is taken first and held in pendingPw, a document picker is then opened, and onResult
 * writes the file once the picker returns. Import reads the file first and asks for the password
 * afterwards.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tools14 {
    final MainActivity a;
    Tools14(MainActivity a){this.a=a;}
    /**
     * Maps the identity hash of each tab to the time its load started. The entry is removed again
     * in finished, so a load that never finishes leaves its entry here.
     */
    final HashMap<Integer,Long>starts=new HashMap<>();
    String when(long t){return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT).format(new Date(t));}
    void toast(String s){RabexToast.show(a,s,Toast.LENGTH_LONG);}
    void started(MainActivity.Tab t){if(t.incognito)return;starts.put(System.identityHashCode(t),System.currentTimeMillis());}
    /**
     * The start entry is removed before the incognito check, so no entry stays behind even for
     * incognito tabs. Loads with no start time, loads of non-http URLs and loads whose time is
     * negative or over 120 seconds are left out of the stats.
     */
    void finished(MainActivity.Tab t,String u){Long st=starts.remove(System.identityHashCode(t));if(t.incognito)return;if(st==null||u==null||!u.startsWith("http"))return;long m=System.currentTimeMillis()-st;if(m<0||m>120000)return;SharedPreferences p=a.sp;
        // Once 200 samples are reached, both the count and the sum are halved, which keeps the
        // average but gives newer loads more weight. For example, n=200 and sum=300000 (1500 ms
        // average) become 100 and 150000, and a 900 ms load then gives 101 and 150900.
        int n=p.getInt("pl_n",0);long sum=p.getLong("pl_sum",0);if(n>=200){n/=2;sum/=2;}
        p.edit().putInt("pl_n",n+1).putLong("pl_sum",sum+m).putLong("pl_last",m).apply();}
    /**
     * Both the type and the stored message come from SafeReport using the sanitized key, so the
     * msg argument passed in is not what gets logged. Any JSON or storage failure is swallowed, so
     * logging can never break the caller.
     */
    void event(String type,String msg){String safeType=SafeReport.eventKey(type);msg=SafeReport.event(safeType);try{JSONArray l=a.arr("evlog");JSONArray n=new JSONArray();
        n.put(new JSONObject().put("t",System.currentTimeMillis()).put("type",safeType).put("msg",msg));
        // Builds a new array with the new entry first and then the older entries, stopping at 80,
        // so the log is newest-first and the oldest entries drop off.
        for(int i=0;i<l.length()&&n.length()<80;i++)n.put(l.get(i));a.save("evlog",n);
        // Keeps a per-type counter such as ev_render or ev_neterr, which center shows and the
        // event log's Clear button removes.
        a.sp.edit().putInt("ev_"+safeType,a.sp.getInt("ev_"+safeType,0)+1).apply();}catch(Exception ignored){}}
    void renderGone(MainActivity.Tab t,boolean crashed){if(!t.incognito)event("render",crashed?"Page process crashed":"Page process stopped (reason unavailable)");
        // Detaches the dead WebView from its parent before destroying it and then nulls the
        // reference. Each step is wrapped separately so that a missing parent does not stop the
        // destroy.
        int ti=a.tabs.indexOf(t);try{if(t.wv!=null){try{((ViewGroup)t.wv.getParent()).removeView(t.wv);}catch(Throwable ig){}t.wv.destroy();t.wv=null;}}catch(Throwable ig){}
        // The tab is shown again only if it is still in the list and is the current tab; a
        // background tab keeps a null WebView.
        if(ti>=0&&t==a.tab()){a.showTab(ti);toast(crashed?"The page process crashed and was reloaded.":"The page process stopped and was reloaded.");}}

    /**
     * Returns early unless this is a developer build. The dialog sits in a one-element array so
     * that the row actions, which are created before the dialog is shown, can dismiss it.
     */
    void center(){if(!a.developerBuild())return;LinearLayout b=a.mbody();Dialog[]d=new Dialog[1];d[0]=a.mpage("Diagnostics center",b);SharedPreferences p=a.sp;int n=p.getInt("pl_n",0);
        b.addView(a.tv("Everything here is stored on this phone only. Nothing is uploaded.",13f,a.cSub()));
        // The average is integer division of pl_sum by pl_n. The n==0 branch avoids dividing by
        // zero.
        b.addView(a.mrow("Page load time",n==0?"no data yet":(p.getLong("pl_sum",0)/n+" ms avg (last "+p.getLong("pl_last",0)+" ms)"),null));
        b.addView(a.mrow("Page crashes or memory kills",""+p.getInt("ev_render",0),null));
        b.addView(a.mrow("App crashes seen",""+p.getInt("crashCount",0),null));
        b.addView(a.mrow("Page network errors",""+p.getInt("ev_neterr",0),null));
        b.addView(a.mrow("Self-check","Test WebView, storage, network, data, downloads",()->{d[0].dismiss();selfCheck();}));
        b.addView(a.mrow("Event log","Last 80 events",()->{JSONArray l=a.arr("evlog");if(l.length()==0){toast("No events logged");return;}StringBuilder s=new StringBuilder();
            for(int i=0;i<l.length();i++)s.append(when(l.optJSONObject(i).optLong("t"))).append("  ").append(l.optJSONObject(i).optString("msg")).append('\n');
            // Clear empties the event log and resets the counters and load-time stats shown above,
            // including crashCount.
            PlainPopupCard.present(a,a.ab(),"Event log",s.toString()).setPositiveButton("OK",null).setNeutralButton("Clear",(x,y)->{a.save("evlog",new JSONArray());a.sp.edit().remove("ev_render").remove("ev_neterr").remove("pl_n").remove("pl_sum").remove("pl_last").remove("crashCount").apply();}).show();}));
        b.addView(a.mrow("Scroll diagnostics","Manual 20-second local test; no upload",()->{d[0].dismiss();a.scrollDiag().screen();}));
        b.addView(a.mrow("Tap diagnostics","Manual 60-second local capture; no upload",()->{d[0].dismiss();a.tapDiag().screen();}));
        b.addView(a.mrow("Browser test","Phone, WebView and web features",()->a.t9().diagnostics()));
        b.addView(a.mrow("Labs and Safe mode",null,()->a.labs().screen()));
        d[0].show();}
    /** Fast local-only health check with clear OK/Low/FAIL/Offline statuses. */
    void selfCheck(){if(!a.developerBuild()||!UsageWindow.normal(a))return;StringBuilder r=new StringBuilder();ArrayList<String>badKeys=new ArrayList<>();
        // Each probe has its own try, so one failing probe only skips or flags its own line. The
        // WebView probe is the one that reports FAIL on an exception.
        try{PackageInfo wv=WebView.getCurrentWebViewPackage();
            r.append(wv!=null?"OK  WebView "+wv.versionName:"FAIL  No WebView found").append('\n');}catch(Throwable ig){r.append("FAIL  WebView check\n");}
        // Free space over 200,000,000 bytes counts as OK; anything less is reported as LOW.
        try{long free=new android.os.StatFs(a.getFilesDir().getPath()).getAvailableBytes();
            r.append(free>200_000_000L?"OK":"LOW").append("  Free storage ").append(DlEngine.size(free)).append('\n');}catch(Throwable ig){}
        try{android.app.ActivityManager.MemoryInfo mi=new android.app.ActivityManager.MemoryInfo();((android.app.ActivityManager)a.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
            r.append(mi.lowMemory?"LOW":"OK").append("  Memory free ").append(DlEngine.size(mi.availMem)).append(" of ").append(DlEngine.size(mi.totalMem)).append(mi.lowMemory?" (idle tabs are being hibernated)":"").append('\n');}catch(Throwable ig){}
        try{NetworkInfo n=((ConnectivityManager)a.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            r.append(n!=null&&n.isConnected()?"OK":"OFFLINE").append("  Network\n");}catch(Throwable ig){}
        // A stored value counts as readable if it parses as a JSONArray. Empty or missing values
        // are skipped rather than flagged.
        for(String k:new String[]{"bookmarks","history","reading","notes","workspaces","research","watches","scripts","dial","closedTabs","tabs"}){
            String raw=a.sp.getString(k,"");if(raw.isEmpty())continue;try{new JSONArray(raw);}catch(Exception e){badKeys.add(k);}}
        r.append(badKeys.isEmpty()?"OK  Saved data readable\n":"FAIL  Unreadable saved data: "+badKeys+"\n");
        // status 4 counts as failed, 1 and 2 as active or paused
        int failed=0,active=0;for(DlCore.Item it:DlEngine.get(a).all()){if(it.status==4)failed++;if(it.status==1||it.status==2)active++;}
        // An active or paused count is added only when it is nonzero, for example "NOTE  2 failed
        // downloads, 1 active or paused".
        r.append(failed>0?"NOTE  "+failed+" failed downloads":"OK  Downloads").append(active>0?", "+active+" active or paused":"").append('\n');
        r.append(a.sp.getBoolean("safeMode",false)?"NOTE  Safe mode is on\n":"OK  Safe mode off\n");
        String report=r.toString()+"\nRepairs never delete your data automatically.";
        Dialog d=a.reportPage("Self-check",report);a.reportAction(d,"OK",null,false);
        a.reportAction(d,"Storage inspection",()->{if(UsageWindow.normal(a))new StorageCenter(a).show();},false);
        // The recovery action is offered only when at least one saved list failed to parse.
        if(!badKeys.isEmpty())a.reportAction(d,"Inspect recovery",()->{if(UsageWindow.normal(a))a.t22().maintenance();},false);
        d.show();}

    // --- Encrypted backup (AES-GCM, PBKDF2) -------------------
    String pendingPw="";
    /**
     * Holds the chosen export password between the password dialog and onResult. It is cleared
     * after use, on cancel and on failure, and onResult treats anything under 6 characters as an
     * expired session.
     */
    Uri pendingUri;
    interface Pw{void ok(String password);}
    /**
     * Runs only in owner builds. The password is stored before the picker opens; if no picker can
     * start, it is cleared at once. Request code 7760 marks export in onResult.
     */
    void exportEnc(){if(!a.ownerBuild())return;pass("Protect the backup with a password. Vault notes and Vault unlock settings are excluded because their key stays on this device. Rabex Browser cannot recover a lost backup password.",p->{pendingPw=p;Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("application/octet-stream");i.putExtra(Intent.EXTRA_TITLE,"rabex-backup.ucb");try{a.startActivityForResult(i,7760);}catch(Exception e){pendingPw="";toast("No file manager found");}});}
    /**
     * Request code 7761 marks import. The password is asked for only after the file passes the
     * header check.
     */
    void importEnc(){if(!a.ownerBuild())return;Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("*/*");try{a.startActivityForResult(i,7761);}catch(Exception e){toast("No file manager found");}}
    /**
     * Passwords shorter than 6 characters get a toast, and the callback is not run.
     */
    void pass(String msg,Pw after){EditText e=new EditText(a);e.setHint("Password");e.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);a.ab().setTitle("Password").setMessage(msg).setView(e).setPositiveButton("OK",(x,y)->{String p=e.getText().toString();if(p.length()<6)toast("Use at least 6 characters");else after.ok(p);}).setNegativeButton("Cancel",null).show();}
    /**
     * Derives a 256-bit key with PBKDF2-HMAC-SHA1 at 60000 iterations from the password and salt,
     * then runs AES-GCM with a 128-bit tag. When decrypting with a wrong password or altered data,
     * doFinal throws instead of returning bytes.
     */
    byte[]crypt(boolean enc,String pw,byte[]in,byte[]salt,byte[]iv)throws Exception{SecretKeyFactory f=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");byte[]k=f.generateSecret(new PBEKeySpec(pw.toCharArray(),salt,60000,256)).getEncoded();Cipher c=Cipher.getInstance("AES/GCM/NoPadding");c.init(enc?Cipher.ENCRYPT_MODE:Cipher.DECRYPT_MODE,new SecretKeySpec(k,"AES"),new GCMParameterSpec(128,iv));return c.doFinal(in);}
    /**
     * Each kept preference becomes {"t":type,"v":value}, where t is b, i, l, f, ss or s. String
     * sets are stored as the text of a JSON array. Keys that are not exportable, keys in NOBK,
     * null values, crash logs, broken_ and change_seen_ keys, and the event log are skipped.
     */
    String backupJson()throws Exception{if(!a.ownerBuild())throw new IllegalStateException("Unavailable in public build");JSONObject root=new JSONObject();root.put("app","Rabex Browser");root.put("version",1);JSONObject data=new JSONObject();for(Map.Entry<String,?>e:a.sp.getAll().entrySet()){if(!BackupPreview.exportable(e.getKey())||MainActivity.NOBK.contains(e.getKey())||e.getKey().startsWith("change_seen_")||e.getValue()==null||e.getKey().equals("crashlog")||e.getKey().startsWith("broken_")||e.getKey().equals("evlog"))continue;Object v=e.getValue();JSONObject b=new JSONObject();b.put("t",v instanceof Boolean?"b":v instanceof Integer?"i":v instanceof Long?"l":v instanceof Float?"f":v instanceof Set?"ss":"s");if(v instanceof Set)v=new JSONArray((Set<?>)v).toString();b.put("v",v);data.put(e.getKey(),b);}root.put("data",data);return root.toString();}
    /**
     * Returns false only for request codes it does not own. Export writes the file as "UCB1", then
     * a 16-byte random salt, then a 12-byte random IV, then the ciphertext with its tag.
     */
    boolean onResult(int request,int result,Intent data){if(request!=7760&&request!=7761)return false;if(!a.ownerBuild())return true;if(result!=Activity.RESULT_OK||data==null||data.getData()==null){if(request==7760)pendingPw="";return true;}try{if(request==7760){if(pendingPw.length()<6){toast("Export session expired. Start encrypted export again.");return true;}byte[]salt=new byte[16],iv=new byte[12];SecureRandom r=new SecureRandom();r.nextBytes(salt);r.nextBytes(iv);byte[]plain=backupJson().getBytes("UTF-8");byte[]enc=crypt(true,pendingPw,plain,salt,iv);pendingPw="";try(OutputStream os=a.getContentResolver().openOutputStream(data.getData())){os.write("UCB1".getBytes());os.write(salt);os.write(iv);os.write(enc);}toast("Encrypted backup saved");}else{Uri in=data.getData();final byte[]input;try(InputStream is=a.getContentResolver().openInputStream(in)){input=BackupIO.read(is);}
        // Rejects inputs under 40 bytes or without the UCB1 header. It then splits the bytes at
        // offsets 4, 20 and 32 to match the layout written by export. After decryption, the app
        // name and version 1 must match before the data is handed to BackupPreview for the user to
        // confirm.
        if(input.length<40||input[0]!='U'||input[1]!='C'||input[2]!='B'||input[3]!='1'){toast("This is not an encrypted Rabex Browser backup");return true;}pass("Enter the backup password",p->{try{byte[]salt=Arrays.copyOfRange(input,4,20),iv=Arrays.copyOfRange(input,20,32),enc=Arrays.copyOfRange(input,32,input.length);JSONObject wrapper=new JSONObject(new String(crypt(false,p,enc,salt,iv),"UTF-8"));if(!"Rabex Browser".equals(wrapper.optString("app"))||wrapper.optInt("version",-1)!=1){toast("Unsupported backup identity or format; nothing restored");return;}JSONObject root=wrapper.getJSONObject("data");BackupPreview.show(a,root,true);}catch(Exception e){toast("Wrong password or damaged file");}});}}catch(Exception e){if(request==7760)pendingPw="";toast("Backup did not finish. Check file permission/free storage, then retry from Backup settings. No restore was applied by this export action.");}return true;}

    // --- Automation settings + auditable log -----------------------------
    static final String[][]AUTO={{"CLOSE_TAB","Close tabs"},{"DOWNLOAD","Start downloads"},{"CREATE_NOTE","Create notes"},
        {"DARK_SITE","Change a site's dark mode"},{"SAVE_BOOKMARK","Add bookmarks"},{"CREATE_WORKSPACE","Save tabs as workspace"},{"WATCH_PAGE","Start watching a page"}};
    /**
     * A command not listed in AUTO is always allowed. A listed command is allowed unless its auto_
     * preference has been set to false.
     */
    boolean allowed(String c){for(String[]r:AUTO)if(r[0].equals(c))return a.sp.getBoolean("auto_"+c,true);return true;}
    /**
     * Newest-first, capped at 40 entries, stored under autolog; failures are ignored.
     */
    void log(String cmd,String target){try{JSONArray l=a.arr("autolog");JSONArray n=new JSONArray();n.put(new JSONObject().put("t",System.currentTimeMillis()).put("c",cmd).put("i",target));for(int i=0;i<l.length()&&n.length()<40;i++)n.put(l.get(i));a.save("autolog",n);}catch(Exception ignored){}}
    void automation(){LinearLayout b=a.mbody();a.mpage("Automation permissions",b).show();b.addView(a.tv("What the Command Center may do for you. Closing tabs and downloads still ask first. Nothing runs in the background.",13f,a.cSub()));
        // Each switch writes auto_ plus its command id, the same key that allowed reads.
        for(String[]r:AUTO)b.addView(a.mtog(r[1],null,a.sp.getBoolean("auto_"+r[0],true),(x,v)->a.sp.edit().putBoolean("auto_"+r[0],v).apply()));
        b.addView(a.mrow("Command history","Last 40 commands",()->{JSONArray l=a.arr("autolog");if(l.length()==0){toast("No commands yet");return;}StringBuilder s=new StringBuilder();for(int i=0;i<l.length();i++)s.append(when(l.optJSONObject(i).optLong("t"))).append("\n  ").append(l.optJSONObject(i).optString("c")).append("  [").append(l.optJSONObject(i).optString("i")).append("]\n");PlainPopupCard.present(a,a.ab(),"Command history",s.toString()).setPositiveButton("OK",null).setNeutralButton("Clear",(x,y)->a.save("autolog",new JSONArray())).show();}));}

    // --- Browser memory (on-device, user-preference only) ----------------
    void memory(){LinearLayout b=a.mbody();Dialog d=a.mpage("Browser memory",b);
        b.addView(a.tv("A list of what Rabex Browser can show you about your own habits. It is built on this phone from your history. It never includes incognito pages, passwords, OTPs or payment details. It is not an AI model.",13f,a.cSub()));
        b.addView(a.mtog("Remember frequent sites",null,a.sp.getBoolean("memOn",true),(x,v)->a.sp.edit().putBoolean("memOn",v).apply()));
        // Sites are counted only while memOn is true, and that is also the switch's default.
        if(a.sp.getBoolean("memOn",true)){HashMap<String,Integer>hosts=new HashMap<>();JSONArray h=a.arr("history");HashSet<String>hid=new HashSet<>();JSONArray hh=a.arr("memHidden");for(int i=0;i<hh.length();i++)hid.add(hh.optString(i));
            // Visits are counted per host from the history URLs. Entries with an empty host or a
            // hidden host are skipped.
            for(int i=0;i<h.length();i++){String u=h.optJSONObject(i)==null?"":h.optJSONObject(i).optString("url");String hh2=a.hostOf(u);if(hh2.isEmpty()||hid.contains(hh2))continue;hosts.put(hh2,hosts.getOrDefault(hh2,0)+1);}
            // Sorts by visit count, highest first. Hosts with equal counts keep no defined order.
            ArrayList<Map.Entry<String,Integer>>top=new ArrayList<>(hosts.entrySet());Collections.sort(top,(a1,b1)->b1.getValue()-a1.getValue());
            b.addView(a.msec("Frequent sites"));if(top.isEmpty())b.addView(a.tv("Nothing yet.",13f,a.cSub()));
            // Shows at most 10 hosts. Hiding one adds it to memHidden, which the count loop above
            // then skips.
            for(int i=0;i<top.size()&&i<10;i++){String host=top.get(i).getKey();b.addView(a.mrow(host,top.get(i).getValue()+" visits",()->PlainPopupCard.present(a,a.ab(),"","Hide "+host+" from this list?").setPositiveButton("Hide",(x,y)->{JSONArray x2=a.arr("memHidden");x2.put(host);a.save("memHidden",x2);d.dismiss();memory();}).setNegativeButton("Cancel",null).show()));}}
        b.addView(a.msec("Saved preferences (read from your settings)"));
        b.addView(a.mrow("Search engine",a.sp.getString("engine","google"),null));
        b.addView(a.mrow("Text size",a.sp.getInt("textZoom",90)+"%",null));
        // The stored theme index is clamped to 0..2, so 5 shows "System" and -1 shows "Light".
        b.addView(a.mrow("Theme",new String[]{"Light","Dark","System"}[Math.max(0,Math.min(2,a.sp.getInt("theme",2)))],null));
        // Only the hidden list is reset here; the visit counts are recomputed from history each
        // time the page opens.
        b.addView(a.mrow("Clear hidden list and counters",null,()->{a.save("memHidden",new JSONArray());toast("Cleared");d.dismiss();memory();}));
        d.show();}
}
