/*
 * Maps a line chart data-label enum to its position string by type code: 1 gives "inEnd", 4 gives
 * "inBase", and 2 or any other code gives "ctr".
 */
package kd.epm.far.business.fidm.module.middle.helper;

import kd.epm.far.business.common.module.middle.node.format.base.DataFormatNode;

/**
 * @Description 折线图
 */
public class LineMiddleConvertHelper {

    public static String getDataLabelEnum(DataFormatNode.DataLabelEnum dataLabelTypeEnum) {
        String dataLabelType = "ctr";

        if (dataLabelTypeEnum.getType() == 1) {
            dataLabelType = "inEnd";
        } else if (dataLabelTypeEnum.getType() == 2) {
            dataLabelType = "ctr";
        }else if (dataLabelTypeEnum.getType() == 4) {
            dataLabelType = "inBase";
        }

        return dataLabelType;
    }

}
