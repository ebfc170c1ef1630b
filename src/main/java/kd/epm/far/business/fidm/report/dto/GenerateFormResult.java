/*
 * Result of a form-generation request: the GenerateInput pages to generate, the dimensions still
 * to distribute, the operation type, whether to open the report detail page, and the shared
 * formula and preset settings. Both lists start empty, so their getters return non-null until a
 * setter replaces them.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimensionInfo;

public class GenerateFormResult implements Serializable {

    /**
     * 需要生成的表页
     */
    private List<GenerateInput> inputList = new ArrayList<>(100);

    /**
     * 待分发维度
     */
    private List<DimensionInfo> dimList = new ArrayList<>(16);

    /**
     * Same default as GenerateFormInput's operType.
     */
    private String operType = "generate";

    /**
     * 是否生成后个性化页面
     */
    private Boolean goToReportDetail = false;

    /**
     * 传递 预置参数及公式信息
     */
    private GenerateInputFormular formularInput;

    //======getter setter ======

    public List<GenerateInput> getInputList() {
        return inputList;
    }

    /**
     * Stores the given list itself, so later changes by the caller show through getInputList, and
     * passing null makes getInputList return null.
     */
    public void setInputList(List<GenerateInput> inputList) {
        this.inputList = inputList;
    }

    public List<DimensionInfo> getDimList() {
        return dimList;
    }

    public void setDimList(List<DimensionInfo> dimList) {
        this.dimList = dimList;
    }

    public String getOperType() {
        return operType;
    }

    public void setOperType(String operType) {
        this.operType = operType;
    }

    /**
     * Boxed Boolean that starts as false; after setGoToReportDetail(null) this getter returns
     * null.
     */
    public Boolean getGoToReportDetail() {
        return goToReportDetail;
    }

    public void setGoToReportDetail(Boolean goToReportDetail) {
        this.goToReportDetail = goToReportDetail;
    }

    /**
     * Null until set, since the field has no initializer.
     */
    public GenerateInputFormular getFormularInput() {
        return formularInput;
    }

    public void setFormularInput(GenerateInputFormular formularInput) {
        this.formularInput = formularInput;
    }
}
