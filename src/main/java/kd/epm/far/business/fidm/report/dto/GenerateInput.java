/*
 * Describes one report to generate: the model, the template, a name, an order number, an edit
 * flag, a permission class and the dimension members chosen for it. The creation time and an empty
 * member map are filled when the object is built, so those getters do not return null unless a
 * setter puts null in.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.far.business.common.model.dto.DimMemberInfo;

/**
 * 报告生成输入（每个待生成的报告一条）
 */
public class GenerateInput implements Serializable {
    //模型id
    private Long dmModelId;
    //模板id
    private Long templateId;
    //报告名称
    private String reportName;
    //报告序号
    private int desq;
    //是否可编辑
    private boolean edit;
    //创建时间
    private Date createTime = new Date();
    //权限类id
    private Long permClassId;
    //维度成员（key为维度编码）
    private Map<String, DimMemberInfo> members = new LinkedHashMap<>(16);

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public int getDesq() {
        return desq;
    }

    public void setDesq(int desq) {
        this.desq = desq;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    /**
     * Defaults to the moment this object was constructed, not the moment the report is generated;
     * call setCreateTime to record another time.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getPermClassId() {
        return permClassId;
    }

    public void setPermClassId(Long permClassId) {
        this.permClassId = permClassId;
    }

    /**
     * Returns the live map, so callers can put members into it directly. Because it is a
     * LinkedHashMap, it keeps members in the order they were added.
     */
    public Map<String, DimMemberInfo> getMembers() {
        return members;
    }

    public void setMembers(Map<String, DimMemberInfo> members) {
        this.members = members;
    }
}
