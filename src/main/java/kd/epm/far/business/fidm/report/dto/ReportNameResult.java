/*
 * Holds a report name together with an entity dimension member and an int desq value, which
 * defaults to 0. Unlike the other DTOs in this package, it does not implement Serializable.
 */
package kd.epm.far.business.fidm.report.dto;

import kd.epm.far.business.common.model.dto.DimMemberInfo;

public class ReportNameResult {
    private DimMemberInfo entityMember;

    private String name;

    private int desq;

    public DimMemberInfo getEntityMember() {
        return entityMember;
    }

    public void setEntityMember(DimMemberInfo entityMember) {
        this.entityMember = entityMember;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDesq() {
        return desq;
    }

    public void setDesq(int desq) {
        this.desq = desq;
    }
}
