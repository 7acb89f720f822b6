/*
 * Two choices stored on each Parameter as its cardinality: SINGLE or LIST.
 */
package com.quabevel.amp.domain.params;

public enum Cardinality {
    SINGLE, LIST
}
