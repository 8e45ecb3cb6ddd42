package com.privonex.ucturbo.history;

/** Any failure fails safe to Private. */
public interface PrivacySource { PrivacyState current(); }
