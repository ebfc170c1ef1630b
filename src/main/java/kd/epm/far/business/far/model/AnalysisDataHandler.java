/*
 * Carries a module category together with a map of required parameters and a map of optional ones,
 * so they travel as one value. Both maps are stored as given, without copying, so later changes
 * the caller makes to them show through the getters.
 */
package kd.epm.far.business.far.model;

import java.util.Map;

import kd.epm.far.business.far.enums.MoudleLinkageEnum;

public class AnalysisDataHandler {

    // 划分模块类别
    private MoudleLinkageEnum linkageEnum;

    // 必填项参数
    private Map<String, String> param;

    // 非必填项参数
    private Map<String, String> additionParam;

    /**
     * Leaves the optional map null, so callers of getAdditionParam must allow for that.
     */
    public AnalysisDataHandler(MoudleLinkageEnum linkageEnum, Map<String, String> param) {
        this.linkageEnum = linkageEnum;
        this.param = param;
    }

    public AnalysisDataHandler(MoudleLinkageEnum linkageEnum, Map<String, String> param, Map<String, String> additionParam) {
        this.linkageEnum = linkageEnum;
        this.param = param;
        this.additionParam = additionParam;
    }

    public MoudleLinkageEnum getLinkageEnum() {
        return linkageEnum;
    }

    public void setLinkageEnum(MoudleLinkageEnum linkageEnum) {
        this.linkageEnum = linkageEnum;
    }

    public Map<String, String> getParam() {
        return param;
    }

    public void setParam(Map<String, String> param) {
        this.param = param;
    }

    /**
     * There is no setter, so the optional map can only be supplied through the three-argument
     * constructor.
     */
    public Map<String, String> getAdditionParam() {
        return additionParam;
    }

}
