/*
 * Each public method first calls sync, which reads the privacy source and passes the result on to
 * HistoryPolicy. A thrown exception, null or UNKNOWN counts as private. A change in that private
 * flag sets pendingWipe, which the next call reports exactly once. Chips are compared against a
 * fresh copy of the stored list.
 */
package com.privonex.ucturbo.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Facade over HistoryPolicy that follows the current privacy state.
 */
public final class SettingsSearchHistory {
    private final HistoryPolicy policy;
    private final PrivacySource source;
    /**
     * Starts private, so the first NORMAL reading counts as a change and requests a wipe.
     */
    private boolean effectivePrivate=true;
    private boolean pendingWipe=false;
    public SettingsSearchHistory(Store store,PrivacySource source){
        this.policy=new HistoryPolicy(store);this.source=source;
    }
    private void sync(){
        PrivacyState s;
        try{s=source.current();}catch(RuntimeException e){s=PrivacyState.UNKNOWN;}
        if(s==null)s=PrivacyState.UNKNOWN;
        boolean pr=s!=PrivacyState.NORMAL;
        // Only a transition sets the wipe. Repeated readings of the same state leave a pending
        // wipe untouched.
        if(pr!=effectivePrivate){pendingWipe=true;effectivePrivate=pr;}
        policy.setPrivate(pr);
    }
    private boolean takeWipe(){boolean w=pendingWipe;pendingWipe=false;return w;}

    /** Reports whether the privacy state changed since the last check, so input text can be discarded. */
    public boolean consumeWipe(){sync();return takeWipe();}

    public SearchResult submit(String raw){
        // wipeInput is also true on every submit while private, whether or not the state changed.
        sync();boolean w=takeWipe();Status s=policy.submit(raw);return new SearchResult(s,w||effectivePrivate,null);
    }
    public List<Chip> chips(){
        sync();if(effectivePrivate)return Collections.emptyList();
        List<String> v=policy.visible();ArrayList<Chip> out=new ArrayList<>(v.size());
        for(String s:v)out.add(new Chip(s));return Collections.unmodifiableList(out);
    }
    public SearchResult tapChip(int index,String canonicalText){
        sync();boolean w=takeWipe();if(effectivePrivate)return new SearchResult(Status.IGNORED_PRIVATE,w,null);
        List<String> v=policy.visible();
        // The index and the text must both match the current list, so a chip tapped after the list
        // changed returns NOT_PRESENT.
        if(index<0||index>=v.size()||!v.get(index).equals(canonicalText))return new SearchResult(Status.NOT_PRESENT,w,null);
        /* Rebuild from the allowlisted stored string, never the caller-supplied candidate. */
        return new SearchResult(Status.ACCEPTED_NOT_STORED,w,v.get(index));
    }
    public SearchResult removeChip(int index,String canonicalText){
        sync();boolean w=takeWipe();if(effectivePrivate)return new SearchResult(Status.IGNORED_PRIVATE,w,null);
        List<String> v=policy.visible();
        if(index<0||index>=v.size()||!v.get(index).equals(canonicalText))return new SearchResult(Status.NOT_PRESENT,w,null);
        // Passes the matched text through canonical again. It is already allowlisted, so this only
        // removes it and writes.
        return new SearchResult(policy.remove(canonicalText),w,null);
    }
    public SearchResult clearAll(){sync();boolean w=takeWipe();return new SearchResult(policy.clearAll(),w,null);}
    /**
     * Syncs first, so the private flag passed to HistoryPolicy is current when this is queried.
     */
    public boolean storeFailed(){sync();return policy.storeFailed();}
}
