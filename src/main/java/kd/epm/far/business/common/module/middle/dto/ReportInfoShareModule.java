/*
 * Middle-layer shape for a report-info text module: base info plus a layout choosing which value
 * to show, with a prefix, suffix and date format.
 */
package kd.epm.far.business.common.module.middle.dto;

import kd.epm.far.business.common.module.middle.base.IMiddleModuleEntity;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;

public class ReportInfoShareModule implements IMiddleModuleEntity {




    /**
     * 基础信息
     */
    public InfoNode info;

    /**
     * 布局
     */
    public LayoutNode layout;


    /**
     * 类型
     */
    public enum TypeEnum {

        /**
         * Codes 0 to 3 match the LayoutNode type comment: date, entity name, entity number and
         * user name.
         */
        Date(0),
        EntityName(1),
        EntityNumber(2),
        UserName(3);

        private int type = 0;

        TypeEnum(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }



    public static class LayoutNode{

        /**
         * 前缀
         */
        public String prefix;

        /**
         * 后缀
         */
        public String suffix;

        /**
         * 类型：0-日期，1-报告主体名称，2-报告主体编码，3-用户名称
         */
        public TypeEnum type;

        /**
         * Default date pattern for a new LayoutNode.
         */
        public String dateFormat = "YYYY-MM-DD";
    }



}
