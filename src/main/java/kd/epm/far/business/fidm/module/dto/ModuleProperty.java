/*
 * Wraps a single CommonProperty behind a plain getter and setter; the field stays null until set.
 */
package kd.epm.far.business.fidm.module.dto;

/**
 * 组件属性模型根节点
 */
public class ModuleProperty {

    /**
     * 公共属性
     */
    private CommonProperty commonProperty;


    public CommonProperty getCommonProperty() {
        return commonProperty;
    }

    public void setCommonProperty(CommonProperty commonProperty) {
        this.commonProperty = commonProperty;
    }

}
