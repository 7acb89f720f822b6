/*
 * Ties each parameter type to a Java class, for example INTEGER to Integer.class and DATE to
 * java.util.Date; getParameterClass returns that class.
 */
package com.quabevel.amp.domain.params;

import java.math.BigDecimal;
import java.util.Date;

public enum ParameterType {

    INTEGER(Integer.class),
    STRING(String.class),
    DECIMAL(BigDecimal.class),
    DOUBLE(Double.class),
    DATE(Date.class);

    private Class klass;

    ParameterType(Class klass) {
        this.klass = klass;
    }

    public Class getParameterClass() { return klass; }
}
