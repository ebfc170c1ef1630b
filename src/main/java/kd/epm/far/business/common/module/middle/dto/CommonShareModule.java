/*
 * Middle-layer shape for a common module that carries only a type and base info.
 */
package kd.epm.far.business.common.module.middle.dto;

import kd.epm.far.business.common.module.middle.base.IMiddleModuleEntity;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;

public class CommonShareModule implements IMiddleModuleEntity {

    public TypeEnum type;
    /**
     * 基础信息
     */
    public InfoNode info;


    /**
     * 类型
     */
    public enum TypeEnum {
        /**
         * TOC is the only type, and getType returns 0 for it.
         */
        TOC(0);
        private int type = 0;

        TypeEnum(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }



}
