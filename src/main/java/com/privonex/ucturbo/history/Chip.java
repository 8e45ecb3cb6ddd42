package com.privonex.ucturbo.history;

/** Immutable opaque chip. Equality intentionally follows object identity. */
public final class Chip {
    public final String canonicalName;
    Chip(String canonicalName){this.canonicalName=canonicalName;}
    /**
     * Omits the name so logging a chip does not reveal the search.
     */
    @Override public String toString(){return "Chip";}
}
