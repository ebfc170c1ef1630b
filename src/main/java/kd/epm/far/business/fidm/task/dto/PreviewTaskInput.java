/*
 * Task input for a preview run that pairs preview form parameters with dimension members keyed by
 * string. The default member map is a LinkedHashMap, so entries come back in the order they were
 * put.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.fidm.design.dto.PreviewFormParam;
import kd.epm.far.business.fidm.task.base.AbstractTaskInput;

/**
 * 预览任务输入参数
 */
public class PreviewTaskInput extends AbstractTaskInput implements Serializable {
    /**
     * 预览表单参数
     */
    private PreviewFormParam formParam;
    /**
     * 维度成员Map
     */
    private Map<String, DimMemberInfo> memberMap = new LinkedHashMap<>(16);

    /**
     * constructor
     */
    public PreviewTaskInput(){
    }

    /** getter */
    public PreviewFormParam getFormParam() {
        return formParam;
    }

    /** setter */
    public void setFormParam(PreviewFormParam formParam) {
        this.formParam = formParam;
    }

    /** getter */
    public Map<String, DimMemberInfo> getMemberMap() {
        // Unlike GenerateTaskInput.getDimList, this getter does not rebuild a null map, so after
        // setMemberMap(null) callers get null.
        return memberMap;
    }

    /** setter */
    public void setMemberMap(Map<String, DimMemberInfo> memberMap) {
        this.memberMap = memberMap;
    }

}
