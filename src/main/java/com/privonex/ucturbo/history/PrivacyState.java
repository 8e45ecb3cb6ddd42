/*
 * Privacy modes; SettingsSearchHistory treats anything but NORMAL as private.
 */
package com.privonex.ucturbo.history;

public enum PrivacyState { NORMAL, PRIVATE, UNKNOWN }
