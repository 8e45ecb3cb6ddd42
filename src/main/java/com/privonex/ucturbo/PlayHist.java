package com.privonex.ucturbo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

//  PLAYBACK HISTORY + RESUME (Watch History)
//  Records the resume point of played media so it can be continued from the
//  last position. Each entry is keyed by a media key. Stored as a short JSON
//  list in SharedPreferences.
public class PlayHist {
  final SharedPreferences P; public PlayHist(Context c){ P=c.getSharedPreferences("uct",0); }

  /**
   * A missing or unparsable value reads as an empty array, so bad data resets the list instead of
   * throwing.
   */
  JSONArray arr(String key){ try{ return new JSONArray(P.getString(key,"[]")); }catch(Exception e){ return new JSONArray(); } }

  /** Stored resume entry for this media key, or null. */
  public JSONObject find(String mediaKey){
    JSONArray a=arr("wh");
    for(int i=0;i<a.length();i++){ JSONObject o=a.optJSONObject(i);
      // mediaKey must be non-null.
      if(o!=null && mediaKey.equals(o.optString("key"))) return o; }
    return null;
  }

  /** Record/refresh the resume point (keeps a 100-entry cap, most-recent first). */
  public void put(String mediaKey, String title, long posMs, long durationMs){
    // No entry is written for a null key or a duration of zero or less. Any failure is swallowed
    // and the list is left unchanged.
    try{ if(durationMs<=0 || mediaKey==null) return;
      JSONArray a=arr("wh"); JSONArray out=new JSONArray();
      JSONObject o=new JSONObject(); o.put("key",mediaKey).put("name",title)
        .put("pos",posMs).put("dur",durationMs).put("t",System.currentTimeMillis());
      // The new entry goes first. Older entries follow in order, skipping nulls and the old entry
      // with the same key, up to 100 in total.
      out.put(o);
      for(int i=0;i<a.length() && out.length()<100;i++){ JSONObject x=a.optJSONObject(i);
        if(x==null || mediaKey.equals(x.optString("key"))) continue; out.put(x); }
      P.edit().putString("wh",out.toString()).apply();
    }catch(Exception ignored){}
  }

  /** All resume entries (most-recent first). */
  public List<JSONObject> list(){
    List<JSONObject> out=new ArrayList<>(); JSONArray a=arr("wh");
    for(int i=0;i<a.length();i++){ JSONObject o=a.optJSONObject(i); if(o!=null) out.add(o); }
    return out;
  }
  public void remove(String mediaKey){ JSONArray a=arr("wh"); JSONArray out=new JSONArray();
    for(int i=0;i<a.length();i++){ JSONObject x=a.optJSONObject(i);
      // mediaKey must be non-null.
      if(x!=null && !mediaKey.equals(x.optString("key"))) out.put(x); } P.edit().putString("wh",out.toString()).apply(); }
  public void clear(){ P.edit().remove("wh").apply(); }

  /* ── Last-played persistence ──────────────────────────────────────────────
   * Remember the key and name of the last video and the last audio track
   * played, stored separately for each.                                    */
  public void setLast(boolean audio, String key, String name){
    if(key==null||key.isEmpty()) return;
    // A null name is stored as "".
    P.edit().putString(audio?"lpaKey":"lpvKey",key).putString(audio?"lpaName":"lpvName",name==null?"":name).apply(); }
  public String lastKey(boolean audio){ return P.getString(audio?"lpaKey":"lpvKey",null); }
  public String lastName(boolean audio){ return P.getString(audio?"lpaName":"lpvName",""); }

  /* ── Formatting ──────────────────────────────────────────────────────────
   * m:ss / h:mm:ss formatter, Locale.US pinned. */
  public static String time(long ms){ long s=Math.max(0,ms/1000);
    // The seconds are truncated. For example, 3725000 ms gives "1:02:05", 65000 gives "1:05", and
    // a negative value gives "0:00".
    return s>=3600?String.format(Locale.US,"%d:%02d:%02d",s/3600,(s%3600)/60,s%60):String.format(Locale.US,"%d:%02d",s/60,s%60); }
  public JSONArray playlists(){ return arr("pls"); }
  public void savePlaylists(JSONArray value){ P.edit().putString("pls",value.toString()).apply(); }
}
