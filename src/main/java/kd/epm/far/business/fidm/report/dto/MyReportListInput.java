/*
 * Query input for listing reports by model, template and the dimensions to distribute. It can only
 * be created through the three-argument constructor, since no no-argument constructor is declared.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimensionInfo;

public class MyReportListInput implements Serializable {


    private Long dmModelId;

    private Long templateId;

    //待分发维度
    private List<DimensionInfo> dimList = new ArrayList<>(100);


    /**
     * Assigns the passed list directly, replacing the empty default, so a null argument leaves
     * dimList null until getDimList is first called.
     */
    public MyReportListInput(Long dmModelId, Long templateId, List<DimensionInfo> dimList) {
        this.dmModelId = dmModelId;
        this.templateId = templateId;
        this.dimList = dimList;
    }

    //============getter setter===========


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

    public List<DimensionInfo> getDimList() {
        // Lazily restores an empty list when dimList is null, so getDimList never returns null.
        if(dimList == null) {
            dimList = new ArrayList<>(100);
        }
        return dimList;
    }

    public void setDimList(List<DimensionInfo> dimList) {
        this.dimList = dimList;
    }
}
