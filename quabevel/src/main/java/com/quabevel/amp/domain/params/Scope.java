/*
 * Two values, STATIC or DYNAMIC, stored as a Parameter's scope.
 */
package com.quabevel.amp.domain.params;

public enum Scope {
    STATIC, DYNAMIC
}
