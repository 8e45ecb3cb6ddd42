/*
 * Keeps named saved workspaces as one JSON array string under a single SharedPreferences key, plus
 * a second key naming the active workspace. Each entry holds name, tabs, cur, creation time t and
 * updated. Reads go through all(), which falls back to an empty array. Writers first check
 * readable(), so stored data that cannot be parsed is never replaced by an array rebuilt from that
 * empty fallback. save, delete, rename and putAll are synchronized on the class so their
 * read-modify-write steps do not interleave, and snapshot builds the tabs/cur pair that save
 * takes.
 */
package com.privonex.ucturbo;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/** Workspace schema and transactional single-key persistence. */
final class SessionStore {
    static final String KEY="ws2Sessions";
    static final String KEY_ACTIVE="ws2Active";
    /**
     * The SAVE_ codes are save's results. MAX_SESSIONS only limits creating a new name; updating
     * an existing one is allowed at the cap.
     */
    static final int MAX_SESSIONS=50,MAX_NAME_LEN=40,SAVE_INVALID=0,SAVE_CREATED=1,SAVE_UPDATED=2;
    private SessionStore(){}

    static JSONArray all(SharedPreferences p){
        // Any read or parse failure yields an empty array, so callers cannot tell corrupt data
        // from no sessions; readable() makes that distinction.
        try{ return JsonBoundary.array(p.getString(KEY,"[]")); }catch(Exception e){ return new JSONArray(); }
    }
    static boolean readable(SharedPreferences p){
        try{ JsonBoundary.array(p.getString(KEY,"[]")); return true; }catch(Exception e){ return false; }
    }
    static synchronized boolean putAll(SharedPreferences p,JSONArray sessions){
        // Refusing here keeps a corrupt stored array from being overwritten. putInt records schema
        // 1 on every write, and commit() writes synchronously and reports success.
        if(!readable(p)) return false;
        try{
            JsonBoundary.array(sessions.toString());
            return p.edit().putInt("ws2Schema",1).putString(KEY,sessions.toString()).commit();
        }catch(Exception e){ return false; }
    }

    static String validName(String raw){
        // Whitespace runs collapse to one space after trimming, so "  My   work " becomes "My
        // work" (7 chars). A blank result or one over 40 chars is rejected as null.
        if(raw==null)return null; String s=raw.trim().replaceAll("\\s+"," ");
        return s.isEmpty()||s.length()>MAX_NAME_LEN?null:s;
    }
    static JSONObject find(SharedPreferences p,String name){
        JSONArray a=all(p); for(int i=0;i<a.length();i++){ JSONObject o=a.optJSONObject(i);
            // name must be non-null. The first matching entry wins, and changes to it persist only
            // when written back.
            if(o!=null&&name.equals(o.optString("name")))return o; }
        return null;
    }
    static ArrayList<JSONObject> list(SharedPreferences p){
        JSONArray a=all(p); ArrayList<JSONObject> l=new ArrayList<>();
        for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o!=null)l.add(o);}
        // Newest first by updated. Entries without updated count as 0 and sort last.
        Collections.sort(l,(x,y)->Long.compare(y.optLong("updated",0),x.optLong("updated",0)));
        return l;
    }
    static synchronized int save(SharedPreferences p,String rawName,JSONArray tabs,int cur){
        if(!readable(p)) return SAVE_INVALID;
        String name=validName(rawName);
        if(name==null||tabs==null||tabs.length()==0) return SAVE_INVALID;
        JSONArray old=all(p), out=new JSONArray(); JSONObject existing=null;
        for(int i=0;i<old.length();i++){JSONObject o=old.optJSONObject(i);
            // Every entry with this name is left out of out, and the last one is kept as existing,
            // so duplicates collapse to one saved entry. Non-object elements are dropped as well.
            if(o!=null&&name.equals(o.optString("name"))) existing=o; else if(o!=null)out.put(o);}
        if(existing==null&&old.length()>=MAX_SESSIONS) return SAVE_INVALID;
        try{
            // Copying the existing entry keeps any extra fields it carries.
            long now=System.currentTimeMillis(); JSONObject s=existing==null?new JSONObject():new JSONObject(existing.toString());
            // cur is clamped into the tab range: cur=7 with 3 tabs becomes 2, and -1 becomes 0. t
            // keeps the first save time, and the entry moves to the end of the array.
            s.put("name",name).put("tabs",tabs)
                .put("cur",cur<0?0:Math.min(cur,tabs.length()-1))
                .put("t",existing==null?now:existing.optLong("t",now)).put("updated",now);
            out.put(s);
        }catch(Exception e){ return SAVE_INVALID; }
        if(!putAll(p,out)) return SAVE_INVALID;
        return existing==null?SAVE_CREATED:SAVE_UPDATED;
    }
    static synchronized boolean delete(SharedPreferences p,String name){
        // Entries are filtered as in save. The write goes straight to the editor instead of
        // putAll, so the active key can be cleared in the same commit.
        if(!readable(p)) return false; JSONArray old=all(p),out=new JSONArray(); boolean removed=false;
        for(int i=0;i<old.length();i++){JSONObject o=old.optJSONObject(i);
            if(o!=null&&name.equals(o.optString("name")))removed=true; else if(o!=null)out.put(o);}
        if(!removed) return false;
        SharedPreferences.Editor e=p.edit().putString(KEY,out.toString()).putInt("ws2Schema",1);
        if(name.equals(active(p))) e.remove(KEY_ACTIVE); return e.commit();
    }
    static synchronized boolean rename(SharedPreferences p,String oldName,String rawNew){
        if(!readable(p)) return false; String name=validName(rawNew); if(name==null)return false;
        // Fails when oldName is absent or the new name already exists. Renaming to the same
        // validated name therefore returns false.
        JSONObject found=find(p,oldName); if(found==null||find(p,name)!=null)return false;
        try{found.put("name",name).put("updated",System.currentTimeMillis());}catch(Exception e){return false;}
        JSONArray old=all(p); for(int i=0;i<old.length();i++){JSONObject o=old.optJSONObject(i);
            // Each entry still named oldName is replaced in place by the renamed object, so array
            // order is kept.
            if(o!=null&&oldName.equals(o.optString("name")))try{old.put(i,found);}catch(Exception e){return false;}}
        SharedPreferences.Editor e=p.edit().putString(KEY,old.toString()).putInt("ws2Schema",1);
        // The active pointer follows the rename in the same commit.
        if(oldName.equals(active(p)))e.putString(KEY_ACTIVE,name); return e.commit();
    }
    /**
     * An empty string means no active workspace.
     */
    static String active(SharedPreferences p){return p.getString(KEY_ACTIVE,"");}
    static void setActive(SharedPreferences p,String name){
        // apply() writes asynchronously, unlike the commit() used by the other writers.
        if(name==null||name.isEmpty())p.edit().remove(KEY_ACTIVE).apply(); else p.edit().putString(KEY_ACTIVE,name).apply();
    }
    static JSONObject snapshot(ArrayList<MainActivity.Tab>tabs,int current){
        JSONArray arr=new JSONArray();int mapped=-1;
        // Incognito and local-document tabs are never saved. The live WebView URL is preferred
        // over the stored one.
        for(int i=0;i<tabs.size();i++){MainActivity.Tab t=tabs.get(i);if(t.incognito||t.localDocument)continue;
            if(i==current)mapped=arr.length();String u=t.wv!=null&&t.wv.getUrl()!=null?t.wv.getUrl():t.url;
            try{arr.put(new JSONObject().put("url",u==null?"":u).put("title",t.title==null?"":t.title)
                .put("pin",t.pinned).put("group",t.group==null?"":t.group));}catch(Exception e){}}
        // If the current tab was skipped, its index is clamped instead. For tabs [normal,
        // incognito(current=1), normal], arr has 2 entries and cur becomes min(1,1)=1. An empty
        // arr gives max(0,-1)=0.
        if(mapped<0)mapped=Math.max(0,Math.min(current,arr.length()-1));
        JSONObject out=new JSONObject();
        try{out.put("tabs",arr).put("cur",mapped);}catch(Exception e){}
        return out;
    }
}
