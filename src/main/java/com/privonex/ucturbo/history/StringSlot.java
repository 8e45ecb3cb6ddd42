package com.privonex.ucturbo.history;

/** One stored string value; get may return null or throw ClassCastException for a wrong-typed value. */
public interface StringSlot {
    String get();
    void put(String value);
}
