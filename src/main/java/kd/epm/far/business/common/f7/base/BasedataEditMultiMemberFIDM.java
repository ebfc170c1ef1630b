/*
 * A multi-select base data field that opens a member picker on click and writes the chosen member
 * ids back into the model. If an eb dataset number is set, click opens the eb member F7, or its
 * range variant F8, through NewF7Utils and preselects members from commonF7Input. Otherwise it
 * opens the bcm_multiplememberf7b_per form with the members sent as number/range maps.
 * closedCallBack turns either picker's return data into an id array for the field named in the
 * action id. commonF7Input must be set before click, and isShowRange decides the picker variant
 * and the preselection format.
 */
package kd.epm.far.business.common.f7.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.far.business.common.f7.dto.FIDMF7MutipleInput;
import kd.epm.far.business.common.model.dto.DimMemberInfo;

public class BasedataEditMultiMemberFIDM extends MulBasedataEdit implements IF7Operator {

    /**
     * Picker input holding the model id, the dimension id and name, and the preselected members;
     * click and the build methods read it.
     */
    private FIDMF7MutipleInput commonF7Input = null;

    // F7字段名称，如果callBackClassName不为空，则用作f7登记的字段名称，回填数据也用这个名称
    protected String f7Name;

    // 自定义回调java类的全名
    protected String callBackClassName;

    // eb是使用数据集，默认就用这个默认的
    private String ebDataset;

    //  是否显示range
    private boolean isShowRange = false;

    /**
     * The close callback is built before either picker is chosen, so both branches report back the
     * same way. With no custom callback class the action id is "f7_" plus the field key, for
     * example "f7_account", which closedCallBack later strips to find the field. With a custom
     * class the action id is f7Name and that class receives the result.
     */
    @Override
    public void click() {

        CloseCallBack clocb = new CloseCallBack();

        if (StringUtils.isEmpty(callBackClassName)) {
            clocb.setActionId("f7_" + this.getKey());
            clocb.setControlKey(this.getKey());//回调给的字段不走changed事件
        } else {
            clocb.setClassName(callBackClassName);
            clocb.setActionId(f7Name);
        }
        // A non-empty ebDataset selects the eb picker. The dataset is looked up from cache by
        // model and number to obtain its id and business model.
        if (StringUtils.isNotEmpty(ebDataset)) {
            //获取数据集ID和业务模型ID

            QFilter filter = new QFilter("model", "=", commonF7Input.getModelId())
                    .and("number", "=", ebDataset);
            DynamicObject dy
                    = BusinessDataServiceHelper.loadSingleFromCache("eb_dataset",
                    "id,model,businessmodel",
                    new QFilter[]{filter});

            // If the lookup finds nothing, the business model id and the dataset id are simply not
            // passed to the picker.
            DynamicObject busModel = dy == null ? null : dy.getDynamicObject("businessmodel");
            Long busModelId = busModel == null ? null : busModel.getLong("id");

            // isShowRange picks multipleF8, whose selection carries a range for each member, over
            // multipleF7. The same flag later picks openF8 or openF7, so the parameter and the
            // opener always match.
            MemberF7Parameter f7Param = isShowRange ? NewF7Utils.multipleF8(commonF7Input.getModelId(),
                    NewF7Utils.getDimension(commonF7Input.getDimId()),
                    ListSelectedRow.class.getName()
            ) : NewF7Utils.multipleF7(commonF7Input.getModelId(),
                    NewF7Utils.getDimension(commonF7Input.getDimId()),
                    ListSelectedRow.class.getName()
            );

            if (busModelId != null) {
                f7Param.setBusModelId(busModelId);
            }
            buildEbMembers(f7Param);
            f7Param.setShowVariable(false);
            f7Param.setMultiSelect(true); // 多选框，注释掉则为单选框
            f7Param.setCanSelectRoot(true);
            f7Param.setEnableView(false);
            if (dy != null) {
                f7Param.setDatasetId(dy.getLong("id"));
            }
            if (isShowRange) {
                NewF7Utils.openF8(this.getView(), f7Param, clocb);
            } else {
                NewF7Utils.openF7(this.getView(), f7Param, clocb);
            }

        } else {
            // Otherwise the bcm member form opens modally. The show-range flag goes into the page
            // cache as "1" or "0" and into the form parameters, and custom properties are shown
            // only when ranges are hidden.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_multiplememberf7b_per");

            this.getView().getPageCache().put("key_mutilf7_showrange", isShowRange ? "1" : "0");

            formShowParameter.setCustomParam("IS_VISIBLE_RANGE", isShowRange ? Boolean.TRUE : Boolean.FALSE); // 是否显示范围

            formShowParameter.setCustomParam("KEY_MODEL_ID", commonF7Input.getModelId().toString());
            formShowParameter.setCustomParam("dimensionid", commonF7Input.getDimId());
            formShowParameter.setCustomParam("IS_VISIBLE_CUSTOM_PROPERTY", isShowRange ? Boolean.FALSE : Boolean.TRUE);

            formShowParameter.setCustomParam("SELECTED_MEMBER_NUMBER_EX", SerializationUtils.toJsonString(buildCmMembers()));
            formShowParameter.setCustomParam("isHiddenLocalradio", "true");
            // 启用汇率表筛选
            formShowParameter.setCustomParam("isFilterRateScheme", Boolean.TRUE);

            formShowParameter.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "F7Helper_0", "epm-far-business"), commonF7Input.getDimName()));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(clocb);
            this.getView().showForm(formShowParameter);
        }
    }


    @Override
    public void setCustomFilter(QFilter customerFilter) {

    }


    /**
     * Returns early when there is no action id or no data. It handles only action ids starting
     * with "f7_", which click sets only when no custom callback class is configured.
     */
    public void closedCallBack(ClosedCallBackEvent e) {

        String actionId = e.getActionId();
        Object returnData = e.getReturnData();

        if (Objects.isNull(actionId) || Objects.isNull(returnData)) {
            return;
        }

        if (actionId.startsWith("f7_")) {
            Object[] ids = null;
            // A ListSelectedRowCollection gives its primary keys directly. Any other return value
            // is cast to DynamicObjectCollection, and the long at property index 4 of each row is
            // used.
            if (returnData instanceof ListSelectedRowCollection) {
                // 新F7返回
                ids = ((ListSelectedRowCollection) returnData).stream()
                        .map(v -> v.getPrimaryKeyValue()).collect(Collectors.toList()).toArray();
            } else {
                // 老F7返回

                DynamicObjectCollection memberList = (DynamicObjectCollection)
                        returnData;
                ids = memberList.stream()
                        .map(v -> v.getLong(4))
                        .collect(Collectors.toList())
                        .toArray();

            }
            // Removing the prefix yields the field key, so "f7_account" becomes "account", and the
            // whole array is written as that field's value.
            this.getModel().setValue(actionId.replace("f7_", ""), ids);
        }

    }


    private void buildEbMembers(MemberF7Parameter f7Param) {
        if (isShowRange) {
            Map<Long, Integer> ebRangeMembers = buildEbRangeMembers();
            f7Param.setSelectIds(ebRangeMembers); // 选中
        } else {
            Set<Long> ebMembers = buildEbNoRangeMembers();
            f7Param.setSelectIds(ebMembers); // 选中
        }
    }


    /**
     * Builds the bcm form preselection as ordered maps with the keys number and range. In range
     * mode each selected member contributes its own number and range. Otherwise each member number
     * gets range "10", so number "1001" becomes {number=1001, range=10}.
     */
    private List<Map<String, String>> buildCmMembers() {
        List<Map<String, String>> members = new ArrayList<>(12);

        if (isShowRange) {
            commonF7Input.getSelectedMembers().stream().forEach(v -> {
                Map<String, String> member = new LinkedHashMap<>(2);
                member.put("number", v.getNumber());
                member.put("range", String.valueOf(v.getRange()));
                members.add(member);
            });
        } else {
            commonF7Input.getMemberNumbers().stream().forEach(v -> {
                Map<String, String> member = new LinkedHashMap<>(2);
                member.put("number", v);
                member.put("range", "10");
                members.add(member);
            });
        }


        return members;
    }


    /**
     * Parses every member number as a long id, so the numbers must be numeric strings, or
     * parseLong throws NumberFormatException. Duplicates collapse into one set entry.
     */
    public Set<Long> buildEbNoRangeMembers() {
        Set<Long> set = commonF7Input.getMemberNumbers().stream()
                .mapToLong(Long::parseLong)
                .boxed()
                .collect(Collectors.toSet());
        return set;
    }

    /**
     * Maps each selected member id to its range, so id 42 with range 10 gives {42=10}. If two
     * members share an id, the later one overwrites the earlier entry.
     */
    public Map<Long, Integer> buildEbRangeMembers() {
        Map<Long, Integer> selecteds = new HashMap<>(12);
        List<DimMemberInfo> selectedMembers = commonF7Input.getSelectedMembers();
        if (!selectedMembers.isEmpty()) {
            for (DimMemberInfo selectedMember : selectedMembers) {
                String id = String.valueOf(selectedMember.getId());
                String range = String.valueOf(selectedMember.getRange());
                selecteds.put(StringUtils.isEmpty(id) ? 0L : Long.parseLong(id),
                        StringUtils.isEmpty(range) ? 10 : Integer.parseInt(range)
                );
            }
        }
        return selecteds;
    }


    public FIDMF7MutipleInput getCommonF7Input() {
        return commonF7Input;
    }

    public void setCommonF7Input(FIDMF7MutipleInput commonF7Input) {
        this.commonF7Input = commonF7Input;
    }

    public String getF7Name() {
        return f7Name;
    }

    public void setF7Name(String f7Name) {
        this.f7Name = f7Name;
    }

    public String getCallBackClassName() {
        return callBackClassName;
    }

    public void setCallBackClassName(String callBackClassName) {
        this.callBackClassName = callBackClassName;
    }

    public String getEbDataset() {
        return ebDataset;
    }

    public void setEbDataset(String ebDataset) {
        this.ebDataset = ebDataset;
    }


    public boolean isShowRange() {
        return isShowRange;
    }

    public void setShowRange(boolean showRange) {
        isShowRange = showRange;
    }
}
