/*
 * Opens dimension member selectors and reads back what the user picked. openMutilF7 stores the
 * dimension as JSON and the show-range flag in the plugin's page cache, then shows a modal
 * multi-member form. When that form closes, getMutilF7MemberList must run on the same plugin so
 * the cached values are still there to rebuild the dimension and decide whether ranges are kept.
 * createSingleMemberF7 sets up a single-member selector control, and singleClosedCallBack turns
 * one returned row into a DimMemberInfo.
 */
package kd.epm.far.business.bcm.f7;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.f7.dto.MutilF7MemberResult;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;

public class BCMF7Helper {

    public final static String NOT_PERM_FILTER = "isNotPermFilterF7";

    public static void openMutilF7(AbstractFormPlugin plugin, Long modelId, DimensionInfo dim, List<Map<String, String>> memberNumbers, CloseCallBack closeCallBack, boolean isShowRange,
                                   Boolean isShowCustom){
        // Checked first, so nothing is cached or shown for a missing dimension.
        if(dim == null){
            throw new KDBizException(ResManager.loadKDString("维度信息不存在。","ModelStrategyEx_4","epm-far-business"));
        }
        // These two entries are what getMutilF7MemberList reads back later; the flag is written as
        // "1" or "0" to match its "1" test.
        plugin.getPageCache().put("key_mutilf7_select_diminfo", JSON.toJSONString(dim));
        plugin.getPageCache().put("key_mutilf7_showrange", isShowRange ? "1" : "0");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_multiplememberf7b_per");
        // The range is visible with isShowRange; the custom property carries its inverse.
        formShowParameter.setCustomParam("IS_VISIBLE_RANGE", isShowRange ? Boolean.TRUE : Boolean.FALSE);
        // modelId must be non-null, since toString is called on it directly.
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId.toString());
        formShowParameter.setCustomParam("dimensionid", dim.getId());
        formShowParameter.setCustomParam("IS_VISIBLE_CUSTOM_PROPERTY", isShowRange ? Boolean.FALSE : Boolean.TRUE);
        formShowParameter.setCustomParam("SELECTED_MEMBER_NUMBER_EX", SerializationUtils.toJsonString(memberNumbers));
        // Only an explicit FALSE hides the local radio; null and TRUE both leave this parameter
        // unset.
        if(Objects.equals(Boolean.FALSE,isShowCustom)){
            formShowParameter.setCustomParam("isHiddenLocalradio", "true");
        }
        formShowParameter.setCustomParam("isFilterRateScheme", Boolean.TRUE);
        formShowParameter.setCaption(
                String.format(ResManager.loadKDString("%s - 成员选择", "F7Helper_0", "epm-far-business"),
                        dim.getName()));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * The result always carries the cached dimension and range flag; empty return data yields an
     * empty member list rather than null.
     */
    public static MutilF7MemberResult getMutilF7MemberList(AbstractFormPlugin plugin, Object returnData){
        MutilF7MemberResult mutilF7MemberResult = new MutilF7MemberResult();
        DimensionInfo dim = null;
        String isShowRangeStr =plugin.getPageCache().get("key_mutilf7_showrange");
        String dimStr = plugin.getPageCache().get("key_mutilf7_select_diminfo");
        boolean isShowRange = "1".equalsIgnoreCase(isShowRangeStr);
        if (!StringUtils.isEmpty(dimStr)) {
            dim = JSON.parseObject(dimStr, DimensionInfo.class);
        }
        // Throws when the cache holds no dimension, for example when openMutilF7 was never called
        // on this page.
        if(dim == null){
            throw new KDBizException(ResManager.loadKDString("维度信息不存在。","ModelStrategyEx_4","epm-far-business"));
        }
        mutilF7MemberResult.setShowRange(isShowRange);
        mutilF7MemberResult.setDimensionInfo(dim);

        List<DimMemberInfo> memberInfos = new ArrayList<>(100);

        if(ObjectUtils.isEmpty(returnData)){
            mutilF7MemberResult.setMemberInfos(memberInfos);
            return mutilF7MemberResult;
        }
        // Columns are read by position, so each returned row must have the number at 2, the name
        // at 3, the id at 4 and the range at 5.
        int idIndex = 4;
        int numberIndex = 2;
        int nameIndex = 3;
        int rangeIndex = 5;
        // Data that passes the empty check but is not a DynamicObjectCollection fails here with a
        // ClassCastException.
        DynamicObjectCollection newdoc = (DynamicObjectCollection) returnData;
        if (newdoc.size() == 0) {
            mutilF7MemberResult.setMemberInfos(memberInfos);
            return mutilF7MemberResult;
        }
        for (DynamicObject item : newdoc) {
            // The range column is read for every row, but it is only copied when the cached flag
            // was "1"; otherwise setRange is never called.
            int range = item.getInt(rangeIndex);
            DimMemberInfo memberInfo = new DimMemberInfo();
            memberInfo.setId(item.getLong(idIndex));
            memberInfo.setNumber(item.getString(numberIndex));
            memberInfo.setName(item.getString(nameIndex));
            if(isShowRange){
                memberInfo.setRange(range);
            }
            memberInfos.add(memberInfo);
        }
        mutilF7MemberResult.setMemberInfos(memberInfos);
        return mutilF7MemberResult;
    }
    /**
     * 创建单选成员选择器-其他维度成员选择
     * @param view 当前界面
     * @param beforeF7SelectListener 选择前事件
     * @param modelId 模型id
     * @param dim 维度信息
     * @param f7Key 控件标识
     * @param isClick 是否打开界面
     * @return
     */
    public static BasedataEditSingleMemberF7BCM createSingleMemberF7(IFormView view, BeforeF7SelectListener beforeF7SelectListener, Long modelId, DimensionInfo dim, String f7Key, String callBackClassName, boolean isClick){
        // Key, field key and F7 name all take f7Key, while the F7 value comes from the dimension's
        // dseq and the control displays the name property.
        if(dim == null){
            throw new KDBizException(ResManager.loadKDString("维度信息不存在。","ModelStrategyEx_4","epm-far-business"));
        }
        BasedataEditSingleMemberF7BCM bdEdit = new BasedataEditSingleMemberF7BCM();
        bdEdit.setKey(f7Key);
        bdEdit.setFieldKey(f7Key);
        bdEdit.setModelId(modelId);
        bdEdit.setDimId(dim.getId());
        bdEdit.setDimNumber(dim.getNumber());
        bdEdit.setF7Name(f7Key);
        bdEdit.setF7Value(dim.getDseq());
        bdEdit.setEntity(dim.getEntityName());
        bdEdit.setView(view);
        bdEdit.setOnlyReturnId(false);
        bdEdit.setModel(view.getModel());
        bdEdit.setDisplayProp("name");
        // A null listener or an empty callback class name is skipped, leaving that part unset on
        // the control.
        if(beforeF7SelectListener!= null){
            bdEdit.addBeforeF7SelectListener(beforeF7SelectListener);
        }
        if(StringUtils.isNotEmpty(callBackClassName)){
            bdEdit.setCallBackClassName(callBackClassName);
        }
        // With isClick false the control is only returned configured, and the caller decides when
        // to call click.
        if(isClick){
            bdEdit.click();
        }
        return bdEdit;
    }

    /**
     * Yields null for null or non-DynamicObject data; otherwise builds a member from the id,
     * number and name properties.
     */
    public static DimMemberInfo singleClosedCallBack(Object returnData){
        if (returnData == null) {
            return null;
        }
        if(!(returnData instanceof DynamicObject)){
            return null;
        }
        DynamicObject dy = (DynamicObject) returnData;
        if(dy == null){
            return null;
        }
        DimMemberInfo memberInfo = new DimMemberInfo();
        memberInfo.setId(dy.getLong("id"));
        memberInfo.setNumber(dy.getString("number"));
        memberInfo.setName(dy.getString("name"));
        return memberInfo;
    }

}
