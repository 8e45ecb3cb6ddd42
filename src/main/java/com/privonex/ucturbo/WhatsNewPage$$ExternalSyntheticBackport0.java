/*
 * Declares an empty public final class with no fields or methods.
 */
package com.privonex.ucturbo;

public final class WhatsNewPage$$ExternalSyntheticBackport0 {
}
