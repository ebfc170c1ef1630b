package kd.epm.far.business.common.dataset.calculate.dto;

import java.util.List;
import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * Log of a calculated formula: its text and the dimension members it ran with.
 */
public class FormularLogInfo {
    private String text;
    private List<DimensionInfo> dimList;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<DimensionInfo> getDimList() {
        return dimList;
    }

    public void setDimList(List<DimensionInfo> dimList) {
        this.dimList = dimList;
    }
}
