/*
 * Store over a single StringSlot. Unlike PrefsHistoryStore, read truncates oversized content
 * instead of failing, and HistoryPolicy then drops the possibly cut last line.
 */
package com.privonex.ucturbo.history;

import java.nio.charset.StandardCharsets;

/** Store backed by a single StringSlot. */
public final class SlotStore implements Store {
    private final StringSlot slot;
    public SlotStore(StringSlot slot){this.slot=slot;}
    @Override public byte[] read(int maxBytes){
        // A wrong-typed value or a null value becomes IllegalStateException, which HistoryPolicy
        // reports as store failure.
        String s;try{s=slot.get();}catch(ClassCastException e){throw new IllegalStateException("wrong-typed storage");}
        if(s==null)throw new IllegalStateException("null storage value");
        // Cutting characters first bounds the string cheaply. Multi-byte UTF-8 can still exceed
        // maxBytes, so the bytes are cut again below.
        if(s.length()>maxBytes)s=s.substring(0,maxBytes);
        byte[] b=s.getBytes(StandardCharsets.UTF_8);
        if(b.length>maxBytes){byte[] t=new byte[maxBytes];System.arraycopy(b,0,t,0,maxBytes);return t;}
        return b;
    }
    /**
     * Stores the bytes decoded back to a string.
     */
    @Override public void write(byte[] b){slot.put(new String(b,StandardCharsets.UTF_8));}
}
