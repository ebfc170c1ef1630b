/*
 * Carries the inputs for checking a dataset formula: the expression, the model and data source it
 * runs against, variable values, an extended model number, a referenced dataset code, a chapter id
 * and a style. Every setter returns this, so a caller can fill the object in one chained
 * expression. Fields not set stay null, or false for isShowTips.
 */
package kd.epm.far.business.common.dataset.dto;

import java.util.Map;

public class DatasetCheckExpParam {
    /**
     * 公式
     */
    private String expression;
    /**
     * 模型id
     */
    private Long modelId;
    /**
     * 模型来源
     */
    private String modelSourceType;
    /**
     * 公式类型
     */
    private String dataSrcType;
    /**
     * 数据源id
     */
    private Long dataSrcId;
    /**
     * 是否透传
     */
    private boolean isShowTips;
    /**
     * 变量问号
     */
    private Map<String, Object> varParams;
    /**
     * 扩展模型编码
     */
    private String modelNumber;
    /**
     * 引用数据集编码
     */
    private String ebDataset;

    private Long chapterId;

    private String style;

    public DatasetCheckExpParam() {
    }

    public String getExpression() {
        return this.expression;
    }

    public DatasetCheckExpParam setExpression(String expression) {
        this.expression = expression;
        return this;
    }

    public Long getModelId() {
        return this.modelId;
    }

    /**
     * modelId and dataSrcId are separate fields; setting one leaves the other unchanged.
     */
    public DatasetCheckExpParam setModelId(Long modelId) {
        this.modelId = modelId;
        return this;
    }

    public String getModelSourceType() {
        return this.modelSourceType;
    }

    public DatasetCheckExpParam setModelSourceType(String modelSourceType) {
        this.modelSourceType = modelSourceType;
        return this;
    }

    public String getDataSrcType() {
        return this.dataSrcType;
    }

    public DatasetCheckExpParam setDataSrcType(String dataSrcType) {
        this.dataSrcType = dataSrcType;
        return this;
    }

    public Long getDataSrcId() {
        return this.dataSrcId;
    }

    public DatasetCheckExpParam setDataSrcId(Long dataSrcId) {
        this.dataSrcId = dataSrcId;
        return this;
    }

    /**
     * The getter drops the is prefix, so a bean reader sees a showTips property backed by the
     * isShowTips field.
     */
    public boolean getShowTips() {
        return this.isShowTips;
    }

    public DatasetCheckExpParam setShowTips(boolean showTips) {
        this.isShowTips = showTips;
        return this;
    }

    public Map<String, Object> getVarParams() {
        return this.varParams;
    }

    /**
     * The map is stored as given, so later changes by the caller show through this object.
     */
    public DatasetCheckExpParam setVarParams(Map<String, Object> varParams) {
        this.varParams = varParams;
        return this;
    }

    public String getModelNumber() {
        return this.modelNumber;
    }

    public DatasetCheckExpParam setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
        return this;
    }

    public String getEbDataset() {
        return this.ebDataset;
    }

    public DatasetCheckExpParam setEbDataset(String ebDataset) {
        this.ebDataset = ebDataset;
        return this;
    }

    public Long getChapterId() {
        return this.chapterId;
    }

    public DatasetCheckExpParam setChapterId(Long chapterId) {
        this.chapterId = chapterId;
        return this;
    }

    public String getStyle() {
        return this.style;
    }

    public DatasetCheckExpParam setStyle(String style) {
        this.style = style;
        return this;
    }
}
