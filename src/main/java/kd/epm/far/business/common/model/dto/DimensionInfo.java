/*
 * Serializable bean describing a model dimension together with the members chosen for it, each a
 * DimMemberInfo. Scalar fields are plain get/set pairs; the member list is created with the object
 * and recreated on demand, so callers can append to getMembers() directly.
 */
package kd.epm.far.business.common.model.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One dimension of a model with its selected members; getMembers never returns null.
 */
public class DimensionInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String shortNumber;
    private String name;
    private String entityName;
    /**
     * Boxed Integer, so dseq is null when never set and unboxing it without a check throws
     * NullPointerException.
     */
    private Integer dseq;
    private List<DimMemberInfo> members = new ArrayList<>(10);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }

    public List<DimMemberInfo> getMembers() {
        // Covers a prior setMembers(null): a fresh empty list is stored and returned, so later
        // adds stay on this object.
        if (members == null) {
            members = new ArrayList<>(10);
        }
        return members;
    }

    public void setMembers(List<DimMemberInfo> members) {
        this.members = members;
    }
}
