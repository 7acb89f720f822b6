/*
 * Pairs a column name with one DatabaseColumnType value, for example persona_key with BIGINT; the
 * no-arg constructor leaves both fields null for JAXB.
 */
package com.quabevel.amp.domain;

import com.quabevel.amp.domain.params.DatabaseColumnType;

import javax.xml.bind.annotation.XmlElement;

public class TableColumn {

    @XmlElement(name="column_name", nillable=false)
    private String columnName;

    @XmlElement(name="data_type", nillable=false)
    private DatabaseColumnType dataType;

    public TableColumn() {}

    public TableColumn(String columnName, DatabaseColumnType dataType) {
        this.columnName = columnName;
        this.dataType = dataType;
    }

    public String getColumnName() {
        return columnName;
    }

    public DatabaseColumnType getDataType() {
        return dataType;
    }
}
