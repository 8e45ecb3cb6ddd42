/*
 * An empty final class with no members or behavior.
 */
package com.privonex.ucturbo;

public final class DomainOverridesBackport {
}
