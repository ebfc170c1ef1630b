/*
 * Holds the request for evaluating one expression: the raw expression text, the business model and
 * chapter it belongs to, the dimension information available to it, and a starting key for cache
 * entries. It has no behaviour beyond its accessors and is carried along inside ExpressionResult.
 */
package kd.epm.far.business.common.expression.dto;

import java.io.Serializable;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimensionInfo;

public class ExpressionInput implements Serializable {

    /**
     * Fixed serialization id, one of a run of neighbouring values used by the expression classes;
     * changing it stops previously serialized instances from being read.
     */
    private static final long serialVersionUID = -3219301013952146123L;

    //缓存的起始key
    private String cacheStartKey;


    //业务模型ID
    private Long dmModelId;
    //章节ID
    private Long chapterId;

    //表达式原文
    private String source;

    //维度信息
    private List<DimensionInfo> dimensionInfos;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public List<DimensionInfo> getDimensionInfos() {
        return dimensionInfos;
    }

    public void setDimensionInfos(List<DimensionInfo> dimensionInfos) {
        this.dimensionInfos = dimensionInfos;
    }

    public String getCacheStartKey() {
        return cacheStartKey;
    }

    public void setCacheStartKey(String cacheStartKey) {
        this.cacheStartKey = cacheStartKey;
    }
}
