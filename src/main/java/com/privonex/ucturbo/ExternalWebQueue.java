/*
 * Holds at most eight pending URLs in arrival order. receive appends unless the URL is null, empty
 * or would be a ninth entry. first peeks at the head, and presented drops the head only when it
 * matches.
 */
package com.privonex.ucturbo;

import java.util.ArrayList;

final class ExternalWebQueue {
    private static final int MAX_PENDING = 8;
    private final ArrayList<String> pending = new ArrayList<>();

    boolean receive(String url) {
        if(url==null || url.isEmpty() || pending.size()>=MAX_PENDING)return false;
        pending.add(url);
        return true;
    }
    ArrayList<String> snapshot(){ return new ArrayList<>(pending); }
    String first(){ return pending.isEmpty() ? null : pending.get(0); }

    /** Removes the head entry only if it is the presented URL. */
    void presented(String url){
        if(!pending.isEmpty() && pending.get(0).equals(url)) pending.remove(0);
    }
}
