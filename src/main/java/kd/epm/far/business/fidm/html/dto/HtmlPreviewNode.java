/*
 * Bundles what a preview render uses: an HtmlNode, a JSON array of item entries needed when
 * rendering multi-row items, and the preview model's dimension list. All three fields start
 * non-null. The two collection getters treat a null field differently, as noted on each.
 */
package kd.epm.far.business.fidm.html.dto;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * @desc HtmlPreviewNode
 */
public class HtmlPreviewNode implements Cloneable, Serializable {

    /**
     * html节点
     */
    protected HtmlNode htmlNode=new HtmlNode();

    /**
     * 组装后的Html，渲染需用到多行项
     */
    protected JSONArray itemList=new JSONArray();

    /**
     * 预览模型的维度数据
     */
    protected List<DimensionInfo> dimensionInfos =new ArrayList<>(100);

    public HtmlNode getHtmlNode() {
        return htmlNode;
    }

    /**
     * There is no null guard here, so a null node is stored and getHtmlNode returns it as is.
     */
    public void setHtmlNode(HtmlNode htmlNode) {
        this.htmlNode = htmlNode;
    }

    /**
     * When the field is null, a new empty array is returned but not stored, so elements added to
     * it are lost; call setItemList first in that case.
     */
    public JSONArray getItemList() {
        if(itemList==null) return new JSONArray();
        return itemList;
    }

    public void setItemList(JSONArray itemList) {
        this.itemList = itemList;
    }

    /**
     * Unlike getItemList, a null list is replaced by a new list that is stored, so callers can add
     * to the result directly.
     */
    public List<DimensionInfo> getDimensionInfos() {
        if(dimensionInfos==null) dimensionInfos=new ArrayList<>(100);
        return dimensionInfos;
    }

    public void setDimensionInfos(List<DimensionInfo> dimensionInfos) {
        this.dimensionInfos = dimensionInfos;
    }
}
