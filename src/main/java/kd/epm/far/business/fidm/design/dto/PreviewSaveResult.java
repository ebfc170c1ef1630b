/*
 * Serializable result of saving a preview, holding the chapter module JSON objects and the
 * dimension members together with their permission information.
 */
package kd.epm.far.business.fidm.design.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimensionInfo;

public class PreviewSaveResult implements Serializable {

    //章节模块集合
    private List<JSONObject> itemList = new ArrayList<>(100);
    //维度成员及权限信息
    private List<DimensionInfo> dimensionInfos = new ArrayList<>(100);

    public List<JSONObject> getItemList() {
        return itemList;
    }

    public void setItemList(List<JSONObject> itemList) {
        this.itemList = itemList;
    }

    public List<DimensionInfo> getDimensionInfos() {
        // Only the dimension list is rebuilt when it is null. itemList is returned as stored, so a
        // null set through setItemList reaches the caller.
        if (dimensionInfos == null) {
            dimensionInfos = new ArrayList<>(100);
        }
        return dimensionInfos;
    }

    public void setDimensionInfos(List<DimensionInfo> dimensionInfos) {
        this.dimensionInfos = dimensionInfos;
    }
}
