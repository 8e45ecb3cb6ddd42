/*
 * Keeps at most twelve allowlisted settings search terms in a Store, newest first. canonical turns
 * raw input into a term or a rejection status. The list is loaded lazily on the first call that
 * needs it and cleaned up on load, and each change writes the whole list back. In private mode,
 * submit accepts terms without storing them, remove and clearAll are ignored, and visible is
 * empty. storeFailed reports whether the last read or write threw.
 */
package com.privonex.ucturbo.history;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Settings search history for normal mode; private mode stores nothing.
 */
public final class HistoryPolicy {
    /**
     * Limits raw input length before trimming, and also the length of each stored line.
     */
    public static final int MAX_RAW=80;
    public static final int MAX_ITEMS=12;
    /**
     * Limits the stored text. ensureLoaded reads one byte more so that oversized content can be
     * detected.
     */
    public static final int MAX_FILE_BYTES=4096;

    private static final Set<String> ALLOWED=new HashSet<>(Allowlist.NAMES);
    private final Store store;
    private boolean privateMode;
    private boolean storeFailed;
    /** Null until loaded from the store, and again after a failed write. */
    private List<String> normal;

    public HistoryPolicy(Store store){this.store=store;}
    public boolean isPrivate(){return privateMode;}
    public void setPrivate(boolean privateMode){this.privateMode=privateMode;}

    /**
     * Writes the rejection reason into status[0] and returns null. The checks run in order, so an
     * 81-character string reports TOO_LONG even if it has a control character. "  Theme " becomes
     * "theme" and is accepted.
     */
    static String canonical(String raw,Status[] status){
        if(raw==null){status[0]=Status.REJECTED_NULL;return null;}
        if(raw.length()>MAX_RAW){status[0]=Status.REJECTED_TOO_LONG;return null;}
        for(int i=0;i<raw.length();i++)if(Character.isISOControl(raw.charAt(i))){status[0]=Status.REJECTED_CONTROL_CHAR;return null;}
        String s=raw.trim();
        if(s.isEmpty()){status[0]=Status.REJECTED_EMPTY;return null;}
        s=s.toLowerCase(Locale.ROOT);
        if(!ALLOWED.contains(s)){status[0]=Status.REJECTED_NOT_ALLOWED;return null;}
        return s;
    }

    private boolean ensureLoaded(){
        if(normal!=null)return true;
        byte[] raw;
        // A throwing store leaves normal null, so the next call tries the read again.
        try{raw=store.read(MAX_FILE_BYTES+1);}
        catch(RuntimeException e){storeFailed=true;return false;}
        normal=parse(raw);storeFailed=false;
        /* Best-effort normalisation after successful read of valid storage. */
        byte[] normalized=serialize(normal);
        // Writes back only when the read fit within the limit and the cleaned form differs. For
        // example, "theme\ntheme\nfoo" parses to [theme] and is rewritten as "theme". Oversized
        // content is not rewritten until the next change is written.
        if(raw!=null&&raw.length<=MAX_FILE_BYTES&&!Arrays.equals(normalized,raw)){
            // A failed write-back is recorded, but the loaded list is still used.
            try{store.write(normalized);}catch(RuntimeException e){storeFailed=true;}
        }
        return true;
    }
    public boolean storeFailed(){return storeFailed;}

    private static List<String> parse(byte[] raw){
        ArrayList<String> out=new ArrayList<>();
        if(raw==null||raw.length==0)return out;
        int bounded=Math.min(raw.length,MAX_FILE_BYTES);
        String all=new String(raw,0,bounded,StandardCharsets.UTF_8);
        // When the store returned more than the limit, the text is cut at the limit. The last line
        // may be cut off, so it is skipped.
        boolean partialTail=raw.length>MAX_FILE_BYTES;
        String[] lines=all.split("\n",-1);
        int limit=lines.length-(partialTail?1:0);
        HashSet<String> seen=new HashSet<>();
        for(int i=0;i<limit&&out.size()<MAX_ITEMS;i++){
            String s=lines[i];
            // Lines are not trimmed or lower-cased, so only lines already in canonical form
            // survive. For a repeated term, the first occurrence wins.
            if(s.isEmpty()||s.length()>MAX_RAW||!ALLOWED.contains(s))continue;
            if(seen.add(s))out.add(s);
        }
        return out;
    }
    private static byte[] serialize(List<String> list){
        ByteArrayOutputStream b=new ByteArrayOutputStream();
        for(int i=0;i<list.size();i++){
            if(i>0)b.write('\n');
            byte[]p=list.get(i).getBytes(StandardCharsets.UTF_8);
            b.write(p,0,p.length);
        }
        return b.toByteArray();
    }

    public Status submit(String raw){
        Status[]st=new Status[1];String s=canonical(raw,st);if(s==null)return st[0];
        if(privateMode)return Status.ACCEPTED_NOT_STORED;
        if(!ensureLoaded())return Status.STORE_ERROR;
        // Removing before inserting at index 0 moves an existing term to the front instead of
        // duplicating it. The loop below drops the oldest terms beyond twelve.
        normal.remove(s);normal.add(0,s);
        while(normal.size()>MAX_ITEMS)normal.remove(normal.size()-1);
        return write()?Status.ACCEPTED_HANDED_TO_STORE:Status.STORE_ERROR;
    }
    public Status remove(String raw){
        if(privateMode)return Status.IGNORED_PRIVATE;
        Status[]st=new Status[1];String s=canonical(raw,st);if(s==null)return st[0];
        if(!ensureLoaded())return Status.STORE_ERROR;
        // An absent term returns without writing.
        if(!normal.remove(s))return Status.NOT_PRESENT;
        return write()?Status.REMOVED:Status.STORE_ERROR;
    }
    public Status clearAll(){
        if(privateMode)return Status.IGNORED_PRIVATE;
        if(!ensureLoaded())return Status.STORE_ERROR;
        normal.clear();return write()?Status.CLEARED:Status.STORE_ERROR;
    }
    /**
     * On failure normal is set back to null, which discards the unsaved change and forces a reload
     * from the store on the next call.
     */
    private boolean write(){try{store.write(serialize(normal));return true;}catch(RuntimeException e){normal=null;storeFailed=true;return false;}}

    public List<String> visible(){
        if(privateMode)return Collections.emptyList();
        if(!ensureLoaded())return Collections.emptyList();
        // Returns a copy, so later changes do not show in a list already handed out.
        return Collections.unmodifiableList(new ArrayList<>(normal));
    }
}
