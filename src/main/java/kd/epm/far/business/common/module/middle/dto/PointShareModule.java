/*
 * Middle-layer shape for a module that shows a field expression's value: info, a dataset, a layout
 * holding the expression with text prefix and suffix, and a format with a data format and
 * condition list.
 */
package kd.epm.far.business.common.module.middle.dto;

import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.module.middle.base.IMiddleModuleEntity;
import kd.epm.far.business.common.module.middle.node.dataset.DatasetNode;
import kd.epm.far.business.common.module.middle.node.format.base.DataFormatNode;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;
import kd.epm.far.business.common.module.middle.node.format.point.PointConditionNode;

public class PointShareModule implements IMiddleModuleEntity {


    /**
     * 基础信息
     */
    public InfoNode info;

    /**
     * 数据集
     */
    public DatasetNode dataset;

    /**
     * 布局
     */
    public LayoutNode layout;

    /**
     * 个性化设置
     */
    public FormatNode format;




    /**
     * prefix and suffix wrap the value of expression; all three start null.
     */
    public static class LayoutNode{

        /**
         * 字段表达式值的前缀
         */
        public String prefix;

        /**
         * 字段表达式值的后缀
         */
        public String suffix;

        /**
         * 字段表达式
         */
        public String expression;
    }

    /**
     * conditions starts as an empty ArrayList with initial capacity 10, so it is never null on a
     * new instance, while dataFormat starts null.
     */
    public static class FormatNode {

        /**
         * 数据格式
         */
        public DataFormatNode dataFormat;

        /**
         * 条件格式
         */
        public List<PointConditionNode> conditions = new ArrayList<PointConditionNode>(10);
    }



}
