package com.privonex.ucturbo.history;

/** Result of a search action. A canonical string is returned only for a tapped chip; never from raw input. */
public final class SearchResult {
    public final Status status;
    /**
     * Tells the UI to clear the search field: after any privacy change, and always while private.
     */
    public final boolean wipeInput;
    public final String canonicalText;
    SearchResult(Status status,boolean wipeInput,String canonicalText){
        this.status=status;this.wipeInput=wipeInput;this.canonicalText=canonicalText;
    }
    @Override public String toString(){return "SearchResult:"+status;}
}
