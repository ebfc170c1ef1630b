/*
 * Opens and builds member-selection F7 controls for one dimension and turns what they return into
 * DimMemberInfo objects. openMutilF7 stores the dimension as JSON and the show-range flag in the
 * plugin's page cache. It then shows the "fidm_multimember" form modally, passing a JSON-encoded
 * FIDMF7MutipleInput. getMutilF7MemberList later reads that cached dimension back, so it only
 * works on the same plugin page after openMutilF7 has run. The create methods instead build
 * BasedataEdit controls bound to the view's model; both multi-select variants share
 * getBasedataEditMultiMemberFIDM and differ only in how they preselect members.
 */
package kd.epm.far.business.common.f7.base;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.f7.dto.FIDMF7MutipleInput;
import kd.epm.far.business.common.f7.dto.FIDMF7SingleInput;
import kd.epm.far.business.common.f7.dto.MutilF7MemberResult;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;

/***
 *
 * 成员F7帮助类
 *
 */
public class FIDMF7Helper {

    /***
     * 多选
     * @param plugin
     * @param modelId
     * @param dim
     * @param memberNumbers
     * @param closeCallBack
     */
    public static void openMutilF7(AbstractFormPlugin plugin, Long modelId, DimensionInfo dim, List<String> memberNumbers, CloseCallBack closeCallBack, boolean isShowRange) {
        // Each public entry point rejects a null dimension with a localized KDBizException before
        // it touches the cache or view, so nothing is stored or created on failure.
        if (dim == null) {
            throw new KDBizException(ResManager.loadKDString("维度信息不存在。", "ModelStrategyEx_4", "epm-far-business", new Object[0]));
        }
        // getMutilF7MemberList reads this key back; the dimension is stored as a JSON string
        // because the page cache holds strings.
        plugin.getPageCache().put("key_mutilf7_select_diminfo", JSON.toJSONString(dim));
        // The flag is stored as "1" or "0".
        plugin.getPageCache().put("key_mutilf7_showrange", isShowRange ? "1" : "0");

        FormShowParameter formShowParameter = new FormShowParameter();
        // 设置F7表单标识
        formShowParameter.setFormId("fidm_multimember");

        // The model id, dimension identity and preselected numbers reach the opened form as JSON
        // under the custom parameter key inputEnityParam.
        FIDMF7MutipleInput input = new FIDMF7MutipleInput();
        input.setModelId(modelId);
        input.setEntityName(dim.getEntityName());
        input.setDimId(dim.getId());
        input.setDseq(dim.getDseq());
        input.setMemberNumbers(memberNumbers);
        formShowParameter.setCustomParam("inputEnityParam", JSON.toJSONString(input));

        // Fills the localized caption template with the dimension name, so a dimension named
        // Account gives "Account - 成员选择" under the shown template.
        formShowParameter.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "F7Helper_0", "epm-far-business", new Object[0]), dim.getName()));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        // 打开F7表单
        formShowParameter.setCloseCallBack(closeCallBack);
        // The callback is set on the show parameter before showForm, so the caller's closeCallBack
        // receives the form's result.
        plugin.getView().showForm(formShowParameter);
    }

    /***
     * 创建BasedataEditSingleMemberFIDM
     * @param view
     * @param f7Key
     */
    public static BasedataEditSingleMemberFIDM createSingleMemberF7(IFormView view, BeforeF7SelectListener beforeF7SelectListener, Long modelId, DimensionInfo dim, String f7Key, String callBackClassName, boolean isClick, String dataset) {
        if (dim == null) {
            throw new KDBizException(ResManager.loadKDString("维度信息不存在。", "ModelStrategyEx_4", "epm-far-business", new Object[0]));
        }

        // The key, field key and F7 name all take f7Key, so the control answers to one key in
        // every role.
        BasedataEditSingleMemberFIDM bdEdit = new BasedataEditSingleMemberFIDM();
        bdEdit.setKey(f7Key);
        bdEdit.setFieldKey(f7Key);
        bdEdit.setF7Name(f7Key);
        bdEdit.setView(view);
        bdEdit.setModel(view.getModel());

        // Unlike the multi-select input, this one uses setDmModelId and also carries the dataset
        // and the dimension number.
        FIDMF7SingleInput input = new FIDMF7SingleInput();
        input.setDmModelId(modelId);
        input.setEntityName(dim.getEntityName());
        input.setDimId(dim.getId());
        input.setDseq(dim.getDseq());
        input.setDimName(dim.getName());
        input.setDataset(dataset);
        input.setNumber(dim.getNumber());
        bdEdit.setCommonF7Input(input);
        bdEdit.setDisplayProp("name");

        // The listener and callback class are attached only when supplied; a null listener or
        // empty class name leaves the control's defaults.
        if (beforeF7SelectListener != null) bdEdit.addBeforeF7SelectListener(beforeF7SelectListener);

        if (StringUtils.isNotEmpty(callBackClassName)) bdEdit.setCallBackClassName(callBackClassName);

        // With isClick, the control is clicked at once, after the input, listener and callback
        // have been set, so it opens fully configured.
        if (isClick) bdEdit.click();

        return bdEdit;
    }

    /***
     * 创建BasedataEditMultiMemberFIDM
     * @param view
     * @param f7Key
     */
    public static BasedataEditMultiMemberFIDM createMutilMemberF7(IFormView view, Long modelId, DimensionInfo dim, List<String> selectedMembers, String ebDataSet, BeforeF7SelectListener beforeF7SelectListener, String f7Key, String callBackClassName) {
        if (dim == null) {
            throw new KDBizException(ResManager.loadKDString("维度信息不存在。", "ModelStrategyEx_4", "epm-far-business", new Object[0]));
        }

        // Built with showRange false, then preselected by member number strings.
        BasedataEditMultiMemberFIDM bdEdit = getBasedataEditMultiMemberFIDM(view, modelId, dim, ebDataSet, beforeF7SelectListener, f7Key, callBackClassName, false);

        FIDMF7MutipleInput commonF7Input = bdEdit.getCommonF7Input();
        commonF7Input.setMemberNumbers(selectedMembers);

        return bdEdit;
    }

    /***
     * 创建BasedataEditMultiMemberFIDM
     * @param view
     * @param f7Key
     */
    public static BasedataEditMultiMemberFIDM createMutilMemberF7Range(IFormView view, Long modelId, DimensionInfo dim, List<DimMemberInfo> selectedMembers, String ebDataSet, BeforeF7SelectListener beforeF7SelectListener, String f7Key, String callBackClassName, boolean showRange) {
        if (dim == null) {
            throw new KDBizException(ResManager.loadKDString("维度信息不存在。", "ModelStrategyEx_4", "epm-far-business", new Object[0]));
        }

        // Passes showRange through and preselects full DimMemberInfo objects instead of numbers.
        BasedataEditMultiMemberFIDM bdEdit = getBasedataEditMultiMemberFIDM(view, modelId, dim, ebDataSet, beforeF7SelectListener, f7Key, callBackClassName, showRange);

        FIDMF7MutipleInput commonF7Input = bdEdit.getCommonF7Input();
        commonF7Input.setSelectedMembers(selectedMembers);

        return bdEdit;
    }

    /**
     * Shared builder for both multi-select variants; it does no null check on dim and relies on
     * its callers for that.
     */
    private static BasedataEditMultiMemberFIDM getBasedataEditMultiMemberFIDM(IFormView view, Long modelId, DimensionInfo dim, String ebDataSet, BeforeF7SelectListener beforeF7SelectListener, String f7Key, String callBackClassName, boolean showRange) {
        BasedataEditMultiMemberFIDM bdEdit = new BasedataEditMultiMemberFIDM();
        bdEdit.setKey(f7Key);
        bdEdit.setFieldKey(f7Key);
        bdEdit.setF7Name(f7Key);
        bdEdit.setView(view);
        bdEdit.setModel(view.getModel());
        // Multi-select is switched on and the dataset goes on the control itself, whereas the
        // single-select path puts its dataset into the input.
        bdEdit.setF7MultipleSelect(true);
        bdEdit.setEbDataset(ebDataSet);

        bdEdit.setShowRange(showRange);

        FIDMF7MutipleInput input = new FIDMF7MutipleInput();
        input.setModelId(modelId);
        input.setEntityName(dim.getEntityName());
        input.setDimId(dim.getId());
        input.setDseq(dim.getDseq());
        input.setDimName(dim.getName());
        bdEdit.setCommonF7Input(input);

        if (beforeF7SelectListener != null) bdEdit.addBeforeF7SelectListener(beforeF7SelectListener);

        if (StringUtils.isNotEmpty(callBackClassName)) bdEdit.setCallBackClassName(callBackClassName);

        return bdEdit;
    }

    /**
     * 获取返回的对象
     */
    public static DimMemberInfo singleClosedCallBack(Object returnData) {
        // A null result or a result that is not a DynamicObject gives null, so callers must check
        // for null; only id, number and name are copied.
        if (returnData == null) {
            return null;
        }
        if (!(returnData instanceof DynamicObject)) {
            return null;
        }
        DynamicObject dy = (DynamicObject) returnData;
        if (dy == null) {
            return null;
        }
        DimMemberInfo memberInfo = new DimMemberInfo();
        memberInfo.setId(dy.getLong("id"));
        memberInfo.setNumber(dy.getString("number"));
        memberInfo.setName(dy.getString("name"));
        return memberInfo;
    }

    /**
     * 解析多选F7返回的维度成员
     *
     * @param plugin
     * @param returnData
     * @return
     */
    public static MutilF7MemberResult getMutilF7MemberList(AbstractFormPlugin plugin, Object returnData) {
        // The dimension comes from the page cache written by openMutilF7; if it is absent or
        // empty, the method throws rather than returning an empty result.
        MutilF7MemberResult mutilF7MemberResult = new MutilF7MemberResult();
        DimensionInfo dim = null;
        String dimStr = plugin.getPageCache().get("key_mutilf7_select_diminfo");
        if (!StringUtils.isEmpty(dimStr)) {
            dim = JSON.parseObject(dimStr, DimensionInfo.class);
        }
        if (dim == null) {
            throw new KDBizException(ResManager.loadKDString("维度信息不存在。", "ModelStrategyEx_4", "epm-far-business", new Object[0]));
        }

        // The result's showRange is always false here, whatever flag openMutilF7 cached.
        mutilF7MemberResult.setShowRange(false);
        mutilF7MemberResult.setDimensionInfo(dim);

        List<DimMemberInfo> memberInfos = new ArrayList<>(100);

        // Empty return data or an empty collection yields an empty member list, never a null one.
        if (ObjectUtils.isEmpty(returnData)) {
            mutilF7MemberResult.setMemberInfos(memberInfos);
            return mutilF7MemberResult;
        }

        // Non-empty return data is cast to a DynamicObjectCollection, and each row's mid, mnum and
        // mname fields become one member.
        DynamicObjectCollection newdoc = (DynamicObjectCollection) returnData;
        if (newdoc.size() == 0) {
            mutilF7MemberResult.setMemberInfos(memberInfos);
            return mutilF7MemberResult;
        }

        List<DimMemberInfo> memberList = new ArrayList<>(100);

        for (DynamicObject item : newdoc) {
            DimMemberInfo memberInfo = new DimMemberInfo();
            memberInfo.setId(item.getLong("mid"));
            memberInfo.setNumber(item.getString("mnum"));
            memberInfo.setName(item.getString("mname"));
            // Every parsed member gets the fixed range value 10.
            memberInfo.setRange(10);
            memberList.add(memberInfo);
        }

        mutilF7MemberResult.setMemberInfos(memberList);
        return mutilF7MemberResult;
    }
}
