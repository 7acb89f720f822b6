/*
 * Describes one output table: its identifiers, its name, an incremental flag and an ordered list
 * of columns. Both constructors start the column list empty, so columns can be added right away,
 * and the getter hands out that same list.
 */
package com.quabevel.amp.domain;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class TargetTable {

    @XmlElement(name="guid", nillable=false)
    private String guid;

    @XmlElement(name="unique_id", nillable=false)
    private String uniqueId;

    @XmlElement(name="table_name", nillable=false)
    private String tableName;

    /**
     * A primitive, so it reads false when the no-arg constructor is used.
     */
    @XmlElement(name="incremental", nillable=false)
    private boolean isIncremental;

    @XmlElement(name="table_columns", nillable=false)
    private List<TableColumn> tableColumns;

    public TargetTable() {
        tableColumns = new ArrayList<TableColumn>();
    }

    public TargetTable(String guid, String uniqueId, String tableName, boolean isIncremental) {
        this.guid = guid;
        this.uniqueId = uniqueId;
        this.tableName = tableName;
        this.isIncremental = isIncremental;

        tableColumns = new ArrayList<TableColumn>();
    }

    public String getGuid() {
        return guid;
    }

    public boolean isIncremental() {
        return isIncremental;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public List<TableColumn> getTableColumns() {
        return tableColumns;
    }
    public String getTableName() {
        return tableName;
    }

    public void addTableColumn(TableColumn tableColumn) {
        tableColumns.add(tableColumn);
    }

    /**
     * Overload that appends all columns of the list in order; a null list throws
     * NullPointerException.
     */
    public void addTableColumn(List<TableColumn> tableColumns) {
        this.tableColumns.addAll(tableColumns);
    }
}
