/*
 * Holds one publication parameter: identifiers, description, value type, cardinality, scope and a
 * value. The value is kept as a string whatever its type, such as "(100,200,300)" for an INTEGER
 * list. All fields are set together, either by the seven-argument constructor or by JAXB through
 * the no-arg one. Only getters are offered, so a built instance is not changed through its own
 * methods.
 */
package com.quabevel.amp.domain.params;

import javax.xml.bind.annotation.XmlElement;

public class Parameter {

    @XmlElement(name="guid")
    private String guid;
    @XmlElement(name="unique_id")
    private String uniqueId;
    @XmlElement(name="description")
    private String description;
    @XmlElement(name="type")
    private ParameterType type;
    @XmlElement(name="cardinality")
    private Cardinality cardinality;
    @XmlElement(name="scope")
    private Scope scope;
    @XmlElement(name="value")
    private String value;

    public Parameter() {}

    public Parameter(String guid, String uniqueId, String description, ParameterType type, Cardinality cardinality, Scope scope, String value) {
        this.guid = guid;
        this.uniqueId = uniqueId;
        this.description = description;
        this.type = type;
        this.cardinality = cardinality;
        this.scope = scope;
        this.value = value;
    }

    public String getGuid() {
        return guid;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getDescription() {
        return description;
    }

    public ParameterType getType() {
        return type;
    }

    public Cardinality getCardinality() {
        return cardinality;
    }

    public Scope getScope() {
        return scope;
    }

    public String getValue() { return value; }
}
