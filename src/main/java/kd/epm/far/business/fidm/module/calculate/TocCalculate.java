/*
 * Returns a success result carrying the fixed label Table of Contents, with no input and no data
 * lookup.
 */
package kd.epm.far.business.fidm.module.calculate;

import com.alibaba.fastjson.JSONObject;

/**
 * 目录信息表计算
 *
 * @desc: FIDM目录数据计算
 */
public class TocCalculate {

    /**
     * 创建目录信息表计算
     *
     * @return
     */
    public static JSONObject createTOC() {
        JSONObject result = new JSONObject();
        result.put("labelName", "Table of Contents");
        return CalculateHelper.dataResultSuccess(result);
    }

}
