/*
 * Column data types a TableColumn can carry, seven constants in all.
 */
package com.quabevel.amp.domain.params;

public enum DatabaseColumnType {
    VARCHAR, SMALLINT, BIGINT, DATE, TIME, TIMESTAMP, BOOLEAN
}
