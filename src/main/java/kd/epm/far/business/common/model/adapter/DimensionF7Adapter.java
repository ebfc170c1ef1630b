/*
 * Opens dimension-member selection popups (F7) for one model and reads back what the user picked.
 * Single-member popups, multi-dimension popups and close callbacks are routed by model type: EB
 * models go through FIDMF7Helper and all others through BCMF7Helper. The two multi-member F7
 * builders call FIDMF7Helper for every model type. Callers open a popup with a callback class or
 * CloseCallBack, then pass the returned data to singleClosedCallBack or getMutilF7MemberList.
 */
package kd.epm.far.business.common.model.adapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.far.business.bcm.f7.BCMF7Helper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.f7.base.FIDMF7Helper;
import kd.epm.far.business.common.f7.dto.MutilF7MemberResult;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * @Description 维度F7适配器 <p>
 */
public class DimensionF7Adapter extends AbstractAdapter {

    private Long modelId;
    private DisModelTypeEnum modelTypeEnum;

    public DimensionF7Adapter(Long modelId, DisModelTypeEnum modelTypeEnum) {
        this.modelId = modelId;
        this.modelTypeEnum = modelTypeEnum;
    }

    /**
     * 打开动态表维度F7弹窗
     * 有数据包时按成员ID回显，否则按成员编码回显
     * @param ebDataSet 数据包
     */
    public MulBasedataEdit openComMutilF7(IFormView view, DynamicObjectCollection selectedMembers, DimensionInfo dim,
                                          String ebDataSet, BeforeF7SelectListener evt, String f7Key, String callBackClassName) {
        // A null selection is replaced by an empty collection, so the popup opens with nothing
        // preselected.
        if (Objects.isNull(selectedMembers)) {
            selectedMembers = new DynamicObjectCollection();
        }
        //处理初始化已选的成员
        List<String> selects = new ArrayList<>(100);
        // When a dataset is given, preselected members are identified by fbasedataid.id; otherwise
        // by fbasedataid.number. The helper receives only these strings.
        if (StringUtils.isNotEmpty(ebDataSet)) {
            selects = selectedMembers.stream().map(v -> v.getString("fbasedataid.id")).collect(Collectors.toList());
        } else {
            selects = selectedMembers.stream().map(v -> v.getString("fbasedataid.number")).collect(Collectors.toList());
        }
        return createMulMemberF7(view, modelId, dim, selects, ebDataSet, evt, f7Key, callBackClassName);
    }

    /**
     * Takes preselected members as JSON objects, reading "id" when a dataset is given and "number"
     * otherwise. It then calls click() on the built editor so the popup opens at once.
     */
    public MulBasedataEdit openComMultiF7WithClick(IFormView view, com.alibaba.fastjson.JSONArray selectedMembers, DimensionInfo dim, String ebDataSet, BeforeF7SelectListener evt, String f7Key, String callBackClassName) {
        //处理初始化已选的成员
        List<String> selects = new ArrayList<String>(100);
        if (StringUtils.isNotEmpty(ebDataSet)) {
            selects = selectedMembers.stream().map(v -> ((com.alibaba.fastjson.JSONObject) v).getString("id")).collect(Collectors.toList());
        } else {
            selects = selectedMembers.stream().map(v -> ((com.alibaba.fastjson.JSONObject) v).getString("number")).collect(Collectors.toList());
        }
        MulBasedataEdit edit = createMulMemberF7(view, modelId, dim, selects, ebDataSet, evt, f7Key, callBackClassName);
        edit.click();
        return edit;
    }

    /**
     * <其他替代方案>打开动态表维度F7弹窗
     * @param showRange 是否启用范围选择
     * @param ebDataSet 数据包
     */
    public MulBasedataEdit openComMutilF7(IFormView view, List<DimMemberInfo> selectedMembers, DimensionInfo dim,
                                          String ebDataSet, BeforeF7SelectListener evt, String f7Key, String callBackClassName, boolean showRange) {
        // Passes full DimMemberInfo objects instead of id or number strings, so range information
        // can reach the popup when showRange is set.
        return createMulMemberF7Range(view, modelId, dim, selectedMembers, ebDataSet, evt, f7Key, callBackClassName, showRange);
    }

    /**
     * 多维弹窗选择(根据维度成员编码列表，打开多维成员视图树选择弹窗)
     */
    public void openMutilF7(AbstractFormPlugin plugin, DimensionInfo dimensionInfo, List<String> memberNumbers,
                            CloseCallBack closeCallBack, boolean isShowRange) {
        // Each number becomes a member map with range fixed to the string "10". Numbers ["A","B"]
        // give two maps, {number=A, range=10} and {number=B, range=10}.
        List<Map<String, String>> members = new ArrayList<>(memberNumbers.size());
        for (String number : memberNumbers) {
            Map<String, String> member = new LinkedHashMap<>(2);
            member.put("number", number);
            member.put("range", "10");
            members.add(member);
        }
        openMutilF7Ex(plugin, dimensionInfo, members, closeCallBack, isShowRange);
    }

    /**
     * 多维弹窗选择(根据维度成员列表，打开多维成员视图树选择弹窗)
     */
    public void openMutilF7Ex(AbstractFormPlugin plugin, DimensionInfo dimensionInfo, List<Map<String, String>> members,
                              CloseCallBack closeCallBack, boolean isShowRange) {
        // The EB branch receives only the numbers, so any range values in the maps do not reach
        // FIDMF7Helper. The BCM branch receives the full maps.
        List<String> memberNumbers = members.stream().map(m -> m.get("number")).collect(Collectors.toList());
        if (DisModelTypeEnum.EB.getType().equalsIgnoreCase(modelTypeEnum.getType())) {
            // 根据编码列表选择多维弹窗
            FIDMF7Helper.openMutilF7(plugin, modelId, dimensionInfo, memberNumbers, closeCallBack, isShowRange);
        } else {
            BCMF7Helper.openMutilF7(plugin, modelId, dimensionInfo, members, closeCallBack, isShowRange, null);
        }
    }

    /**
     * 打开单维度成员F7弹窗选择
     */
    public BasedataEdit createSingleMemberF7(IFormView view,BeforeF7SelectListener beforeF7SelectListener,DimensionInfo dim, String f7Key, String callBackClassName, boolean isClick,String dataset) {
        BasedataEdit basedataEdit = null;
        // The dataset argument reaches only the EB helper; the BCM helper is called without it.
        if (DisModelTypeEnum.EB.getType().equalsIgnoreCase(modelTypeEnum.getType())) {
            basedataEdit = FIDMF7Helper.createSingleMemberF7(view,beforeF7SelectListener, modelId, dim, f7Key, callBackClassName, isClick,dataset);
        } else {
            basedataEdit = BCMF7Helper.createSingleMemberF7(view,beforeF7SelectListener, modelId, dim, f7Key, callBackClassName, isClick);
        }
        return basedataEdit;
    }

    /**
     * 打开多维度成员F7弹窗选择
     */
    public MulBasedataEdit createMulMemberF7(IFormView view,Long modelId,DimensionInfo dim, List<String> selectedMembers,String ebDataSet,BeforeF7SelectListener beforeF7SelectListener, String f7Key, String callBackClassName) {
        MulBasedataEdit basedataEdit = null;
        basedataEdit =FIDMF7Helper.createMutilMemberF7(view,modelId, dim, selectedMembers,ebDataSet,beforeF7SelectListener, f7Key, callBackClassName);
        return basedataEdit;
    }

    /**
     * 打开多维度成员F7弹窗选择可选范围
     */
    public MulBasedataEdit createMulMemberF7Range(IFormView view,Long modelId, DimensionInfo dim, List<DimMemberInfo> selectedMembers, String ebDataSet, BeforeF7SelectListener beforeF7SelectListener, String f7Key, String callBackClassName, boolean showRange) {
        MulBasedataEdit basedataEdit = null;
        basedataEdit =FIDMF7Helper.createMutilMemberF7Range(view,modelId, dim, selectedMembers,ebDataSet,beforeF7SelectListener, f7Key, callBackClassName, showRange);
        return basedataEdit;
    }

    /**
     * 单维度成员F7弹窗关闭回调
     * @return 返回成员信息
     */
    public DimMemberInfo singleClosedCallBack(Object returnData){
        // A null return value, for example from a popup closed without a selection, yields null
        // before any helper is called.
        if(returnData==null){
            return null;
        }
        if (DisModelTypeEnum.EB.getType().equalsIgnoreCase(modelTypeEnum.getType())) {
           return FIDMF7Helper.singleClosedCallBack(returnData);
        } else {
          return  BCMF7Helper.singleClosedCallBack(returnData);
        }
    }

    /**
     * 动态表打开多维接口通过回调值获取成员信息
     */
    public MutilF7MemberResult getMutilF7MemberList(AbstractFormPlugin plugin, Object returnData){
        // The raw return data is decoded by the helper that matches the model type, so it must
        // come from a popup opened for the same type.
        if (DisModelTypeEnum.EB.getType().equalsIgnoreCase(modelTypeEnum.getType())) {
            return FIDMF7Helper.getMutilF7MemberList(plugin, returnData);
        } else {
            return BCMF7Helper.getMutilF7MemberList(plugin, returnData);
        }
    }
}
