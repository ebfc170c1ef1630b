/*
 * Serializable parameter object for the multi-member F7. FIDMF7Helper fills the model id, entity
 * name, dimension id, dseq and dimension name. It then adds preselected members either as numbers
 * (openMutilF7, createMutilMemberF7) or as DimMemberInfo objects (createMutilMemberF7Range).
 * openMutilF7 serializes it to JSON for the opened form. Both lists start empty, but the setters
 * store whatever is passed, including null.
 */
package kd.epm.far.business.common.f7.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.epm.far.business.common.model.dto.DimMemberInfo;

public class FIDMF7MutipleInput implements Serializable {
    public FIDMF7MutipleInput() {
    }

    /**
     * Defaults to 0L when no model id is set.
     */
    private Long modelId = 0L;

    private Long dimId;

    private String dimName;

    private String entityName;

    private Integer dseq;

    /**
     * FIDMF7Helper never fills this; it sets the callback on the FormShowParameter instead.
     */
    private CloseCallBack closeCallBack;

    /**
     * One of the two preselection forms; which one is filled depends on the helper method used.
     */
    private List<String> memberNumbers = new ArrayList<>(100);

    private List<DimMemberInfo> selectedMembers = new ArrayList<>(100);

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public List<String> getMemberNumbers() {
        return memberNumbers;
    }

    /**
     * Stores the caller's list reference without copying, so later changes to that list show here.
     */
    public void setMemberNumbers(List<String> memberNumbers) {
        this.memberNumbers = memberNumbers;
    }

    public List<DimMemberInfo> getSelectedMembers() {
        return selectedMembers;
    }

    public void setSelectedMembers(List<DimMemberInfo> selectedMembers) {
        this.selectedMembers = selectedMembers;
    }
}
