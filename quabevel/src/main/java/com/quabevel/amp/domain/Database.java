/*
 * Holds one database alias, which JAXB maps to the db_alias element; the no-arg constructor leaves
 * it null.
 */
package com.quabevel.amp.domain;

import javax.xml.bind.annotation.XmlElement;

public class Database {

    @XmlElement(name="db_alias", nillable=false)
    private String dbAlias;

    public Database() {}

    public Database(String dbAlias) {
        this.dbAlias = dbAlias;
    }

    public String dbAlias() {
        return dbAlias;
    }
}
