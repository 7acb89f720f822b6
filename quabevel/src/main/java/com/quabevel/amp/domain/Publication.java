/*
 * Describes a publication: its identifiers, description, type, optional base entity and subject
 * area, and growable lists of parameters and target tables. Both constructors create empty lists,
 * so the add methods can be called at once. The scalar fields are set only through the
 * six-argument constructor or by JAXB. The getters return the live lists, so changes made through
 * them alter the publication.
 */
package com.quabevel.amp.domain;

import com.quabevel.amp.domain.params.Parameter;
import com.quabevel.amp.domain.params.PublicationType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class Publication {

    @XmlElement(name="guid", nillable=false)
    private String guid;

    @XmlElement(name="unique_id", nillable=false)
    private String uniqueId;

    @XmlElement(name="description", nillable=false)
    private String description;

    @XmlElement(name="publication_type", nillable=false)
    private PublicationType publicationType;

    @XmlElement(name="base_entity", nillable=true)
    private String baseEntity;

    @XmlElement(name="subject_area", nillable=true)
    private String subjectArea;

    @XmlElement(name="parameters", nillable=true)
    private List<Parameter> parameters;

    @XmlElement(name="target_tables", nillable=false)
    private List<TargetTable> targetTables;

    /**
     * No-arg form for JAXB; the scalar fields stay null while the two lists start empty.
     */
    public Publication() {
        parameters = new ArrayList<Parameter>();
        targetTables = new ArrayList<TargetTable>();
    }

    public Publication(String guid, String uniqueId, String description, PublicationType publicationType, String baseEntity, String subjectArea) {
        this.guid = guid;
        this.uniqueId = uniqueId;
        this.description = description;
        this.publicationType = publicationType;
        this.baseEntity = baseEntity;
        this.subjectArea = subjectArea;

        parameters = new ArrayList<Parameter>();
        targetTables = new ArrayList<TargetTable>();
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

    /**
     * Returns the backing list itself, not a copy, so adding to it has the same effect as
     * addParameter.
     */
    public List<Parameter> getParameters() {
        return parameters;
    }

    public List<TargetTable> getTargetTables() {
        return targetTables;
    }

    public PublicationType getPublicationType() {
        return publicationType;
    }

    public String getBaseEntity() {
        return baseEntity;
    }

    public String getSubjectArea() {
        return subjectArea;
    }

    public void addParameter(Parameter parameter) {
        parameters.add(parameter);
    }

    /**
     * Appends every element in the given order; passing null throws NullPointerException from
     * ArrayList.addAll.
     */
    public void addParameters(List<Parameter> parameters) {
        this.parameters.addAll(parameters);
    }

    public void addTargetTable(TargetTable targetTable) {
        targetTables.add(targetTable);
    }

    /**
     * Appends target tables by the same rule as addParameters.
     */
    public void addTargetTables(List<TargetTable> targetTables) {
        this.targetTables.addAll(targetTables);
    }
}
