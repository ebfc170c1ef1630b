/*
 * A component node, such as a chart, taken from parsed Word content, holding its name, its size in
 * centimetres, a component type string and its properties as a JSON object. The constructor marks
 * the node's type as Module. Its size is in centimetres, while WordImageNode keeps its size in
 * points, so sizes from the two node types must not be compared or mixed without converting.
 */
package kd.epm.far.business.fidm.word.dto;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;

import kd.epm.far.business.fidm.word.base.WordConstants;

/**
 * 类描述：自定义word解析组件节点（图表等，解析后转换为各节点数据备用）
 *
 */
public class WordModuleNode extends WordNode implements Serializable {
    //名称
    protected String name;
    //宽度（厘米）
    protected double width;
    //高度（厘米）
    protected double height;
    //组件类型（ModuleEnum.getType）
    protected String moduleType;
    //组件属性
    protected JSONObject moduleProperties;

    public WordModuleNode() {
        super();
        // Runs after super(), so this Module type replaces any type set by the WordNode
        // constructor.
        this.type = WordConstants.WordNodeType.Module.getType();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    public JSONObject getModuleProperties() {
        return moduleProperties;
    }

    public void setModuleProperties(JSONObject moduleProperties) {
        this.moduleProperties = moduleProperties;
    }
}
