/*
 * Three publication kinds, stored in the publicationType field of Publication.
 */
package com.quabevel.amp.domain.params;

public enum PublicationType {
    EXPRESS_DIMENSION, EXPRESS_FACT, ADVANCED
}
