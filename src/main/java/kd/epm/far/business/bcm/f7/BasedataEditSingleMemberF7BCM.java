/*
 * Replaces the standard base-data picker with a modal single-member form and writes the chosen
 * member back into the model. click() first lets the registered before-select listeners cancel or
 * adjust the form parameter. It then copies the control's fields and selected customData flags
 * into custom params and registers a close callback. closedCallBack reads "memberid" from the
 * returned object and either returns it to the parent view or sets it into the field named by
 * f7Name. For the Entity and Period dimensions, addFilter and setQFilters narrow the list. Every
 * setter must run before click(), because click reads the fields at that moment.
 */
package kd.epm.far.business.bcm.f7;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.bcm.CslSchemeServiceHelper;
import kd.epm.far.business.common.f7.base.IF7Operator;
import kd.epm.far.common.common.enums.SingleF7TypeEnum;
import kd.epm.far.common.common.enums.dimension.SysDimensionEnum;

/**
 * Implements IF7Operator so callers can configure the picker through setters and setCustomFilter
 * before the user opens it.
 */
public class BasedataEditSingleMemberF7BCM extends BasedataEdit implements IF7Operator {

    protected Long     modelId;
    protected Long     dimId;
    protected String   f7Name;
    protected int      f7Value;
    protected String   entity;
    protected boolean  isOnlyReturnId   = false;
    protected String   callBackClassName;
    /**
     * Form opened by click() through getFormId(); setFormId can point the picker at another form.
     */
    protected String   formId           = "bcm_singlemember";
    protected String   f7title;
    protected int      scope;
    /**
     * Passed as the opened form's status when click() builds the parameter.
     */
    protected OperationStatus status           = OperationStatus.EDIT;
    protected boolean  isDisplayAllFyOrPeriodMemb = false;
    protected String   dimNumber;
    protected SingleF7TypeEnum type;
    protected Map<String,Object> customData;
    /**
     * Sent to the picker form as a serialized string under "customFilter", and only when it is
     * set.
     */
    private QFilter customFilter;

    /**
     * Sent under the param key "isShowSystemVariables", even when it is null.
     */
    private List<String> systemVariables;

    public QFilter getCustomFilter() {
        return customFilter;
    }

    @Override
    public void setCustomFilter(QFilter customerFilter) {
        this.customFilter = customerFilter;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getF7Name() {
        return f7Name;
    }

    public void setF7Name(String f7Name) {
        this.f7Name = f7Name;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public int getF7Value() {
        return f7Value;
    }

    public void setF7Value(int f7Value) {
        this.f7Value = f7Value;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setOnlyReturnId(boolean isOnlyReturnId) {
        this.isOnlyReturnId = isOnlyReturnId;
    }

    public void setCallBackClassName(String callBackClassName){
        this.callBackClassName = callBackClassName;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getF7title() {
        return f7title;
    }

    public void setF7title(String f7title) {
        this.f7title = f7title;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /**
     * Despite its name, this returns the display-all flag that click() also sends as
     * "isDisplayAllFyOrPeriodMemb".
     */
    public boolean getLoadPluginClass() {
        return this.isDisplayAllFyOrPeriodMemb ;
    }

    public void setDisplayAllFyOrPeriodMemb(boolean DisplayAllFyOrPeriodMemb) {
        this.isDisplayAllFyOrPeriodMemb = DisplayAllFyOrPeriodMemb;
    }

    public Map<String,Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String,Object> customData) {
        this.customData = customData;
    }

    public void click() {

        FormShowParameter parameter = new FormShowParameter();
        // Row -1 tells the listeners that the event comes from a list picker rather than from an
        // entry row.
        int row = -1; // list f7

        // Listeners receive the same parameter object, so they can add params, but any key they
        // set that is written below gets overwritten. If any listener cancels, no form opens.
        if (this.beforeF7SelectListeners != null && this.beforeF7SelectListeners.size() > 0) {
            BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, row, getModel().getValue(this.key));
            evt.setFormShowParameter(parameter);
            for (BeforeF7SelectListener l : this.beforeF7SelectListeners) {
                l.beforeF7Select(evt);
            }
            if (evt.isCancel()) {
                return;
            }
        }

        // modelId is sent under two keys, "modelId" and "KEY_MODEL_ID", so the target form can
        // read either one.
        parameter.setCustomParam("modelId", this.modelId);
        parameter.setCustomParam("KEY_MODEL_ID", this.modelId);
        parameter.setCustomParam("dimId", this.dimId);
        parameter.setCustomParam("f7Name", this.f7Name);
        parameter.setCustomParam("scope", this.scope);
        parameter.setCustomParam("f7Value", this.f7Value);
        parameter.setCustomParam("entity", this.entity);
        parameter.setCustomParam("isDisplayAllFyOrPeriodMemb", this.isDisplayAllFyOrPeriodMemb);
        //参数过滤
        parameter.setCustomParam("isShowSystemVariables", this.systemVariables);
        parameter.setCustomParam("customData", this.customData);
        // Defaults to the string "false". It becomes "true" only when customData holds a non-null
        // "isShowCslScheme", whatever that value is.
        parameter.setCustomParam("isShowCslScheme", "false");//默认不显示汇报方案

        // Most flags are copied only when their value is non-null. disableRateCls is always sent
        // as true, whatever its stored value. isNotPermFilterF7 is checked with containsKey, so a
        // null value is still passed on.
        if (customData != null) {
            if (customData.get("disableRateCls") != null) {
                parameter.setCustomParam("disableRateCls", true);
            }
            if (customData.get("newmembas") != null) {
                parameter.setCustomParam("newmembas",customData.get("newmembas"));
            }
            if (customData.get("isShowCslScheme") != null) {
                parameter.setCustomParam("isShowCslScheme", "true");
            }
            if (customData.get("isContainShare") != null) {
                parameter.setCustomParam("isContainShare", customData.get("isContainShare"));
            }
            if (customData.get("isAll") != null) {
                parameter.setCustomParam("isAll", customData.get("isAll"));
            }
            if (customData.get("isOnlyLeaf") != null) {
                parameter.setCustomParam("isOnlyLeaf", customData.get("isOnlyLeaf"));
            }
            if (customData.get("isNotLeaf") != null) {
                parameter.setCustomParam("isNotLeaf", customData.get("isNotLeaf"));
            }
            if (customData.get("isNotLabel") != null) {
                parameter.setCustomParam("isNotLabel", customData.get("isNotLabel"));
            }
            if (customData.get("isNotNone") != null) {
                parameter.setCustomParam("isNotNone", customData.get("isNotNone"));
            }
            if (customData.containsKey("isNotPermFilterF7")) {
                parameter.setCustomParam("isNotPermFilterF7", customData.get("isNotPermFilterF7"));
            }
        }
        if (this.customFilter != null) {
            parameter.setCustomParam("customFilter", customFilter.toSerializedString());
        }
        // Always set, and null when customData is absent, so the target form can rely on the key
        // existing.
        parameter.setCustomParam("filter", this.customData != null ? this.customData.get("filter") : null);

        parameter.setFormId(this.getFormId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(status);
        if (StringUtils.isNotEmpty(this.f7title)) {
            parameter.setCaption(this.f7title);
        }

        // With no callBackClassName the close event comes back to this control by its key.
        // Otherwise it goes to the named class, with f7Name as the action id that class sees.
        CloseCallBack closeCallBack = new CloseCallBack();
        if (this.callBackClassName == null) {
            closeCallBack.setControlKey(this.getKey());
        } else {
            closeCallBack.setClassName(this.callBackClassName);
            closeCallBack.setActionId(this.f7Name);
        }
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);

    }

    public void closedCallBack(ClosedCallBackEvent e) {
        // A null result means the form closed without a selection, and then nothing changes.
        DynamicObject dynamicObject = (DynamicObject) e.getReturnData();
        if (dynamicObject != null) {
            // In return-id mode the view is handed a one-row selection holding only the member id,
            // and the model is not touched.
            if (this.isOnlyReturnId) {
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                rows.add(new ListSelectedRow(dynamicObject.get("memberid")));
                this.getView().returnDataToParent(rows);
            } else {
                IDataEntityProperty property = getProperty();
                // For an entry field, the id goes into the entry's current row rather than the
                // header.
                if (isEntryProperty(property)) {
                    int row = this.getModel().getEntryCurrentRowIndex(property.getParent().getName());
                    this.getModel().setValue(f7Name, dynamicObject.get("memberid"), row);
                }else{
                    // Applies only when customData "from" equals "DimDesignerControlPlugin",
                    // ignoring case, and the property prints as "entity". In that case the full
                    // bcm_entitymembertree object is stored instead of the bare id.
                    if(this.customData!=null&&this.customData.get("from")!=null&&"DimDesignerControlPlugin".equalsIgnoreCase(this.customData.get("from").toString())&&"entity".equalsIgnoreCase(property.toString())){
                        DynamicObject org=BusinessDataServiceHelper.loadSingle(Long.valueOf(dynamicObject.getLong("memberid")),"bcm_entitymembertree");
                        DynamicObject parent=org.getDynamicObject("parent");
                        // When the member has a parent, its number becomes parent number + "_" +
                        // own number. For example, parent "A" and member "B" give "A_B". Only the
                        // loaded object is changed, and no save happens here.
                        if(parent != null){
                            String code=parent.getString("number")+"_"+org.getString("number");
                            org.set("number",code);
                        }
                        this.getModel().setValue(f7Name, org);
                    }else{
                        this.getModel().setValue(f7Name, dynamicObject.get("memberid"));
                    }
                }
            }
        }
    }

    public void setSystemVariables(List<String> systemVariables) {
        this.systemVariables = systemVariables;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public SingleF7TypeEnum getType() {
        return type;
    }

    public void setType(SingleF7TypeEnum type) {
        this.type = type;
    }

    /**
     * After the base filters, Entity-dimension lists have setShowApproved(false) applied.
     */
    @Override
    protected void addFilter(ListShowParameter listShowParameter) {
        super.addFilter(listShowParameter);

        //实体需要过滤掉系统维护
        if (SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(this.dimNumber)) {
            listShowParameter.setShowApproved(false);
        }
    }

    /**
     * Adds conditions to the caller's list in place, then hands the same list to the base method,
     * so the caller's list holds the additions too.
     */
    @Override
    public void setQFilters(List<QFilter> qFilters) {
        // Entity members are limited to rows whose cslscheme is among the ids returned for the
        // current user and model. An empty id set adds an "in" filter with no values.
        if (SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(this.dimNumber)) {
            //只过滤当前操作人所拥有汇报方案是否包含该实体
            Set<Long> allEffectiveCslSchemeIds = CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(this.getModelId()), true);
            qFilters.add(new QFilter("cslscheme", "in", allEffectiveCslSchemeIds));
        }else if(SysDimensionEnum.Period.getNumber().equalsIgnoreCase(this.dimNumber) ){
            // When the surrounding form has no year value, periods are not filtered by year.
            String year=getYear();
            if(StringUtils.isNotEmpty(year)){
                // A year number N gives the pattern "%N%". That condition is and-ed with isadjust
                // = 1, and the result is or-ed with isadjust != 1 or isadjust null.
                QFilter filter = new QFilter("useyear", "like", "%"+year+"%");
                filter.and(new QFilter("isadjust", "=", "1"));
                filter.or(new QFilter("isadjust", "!=", "1").or(new QFilter("isadjust","is null",null)));
                qFilters.add(filter);
            }
        }
        super.setQFilters(qFilters);
    }

    /**
     * Looks for a "year" property on this view's model first, then on the parent view's model. It
     * returns that base-data object's number, or null when neither model has the property or the
     * value is empty.
     */
    private String getYear(){
        DynamicObject yearObj = null;
        if(this.getView().getModel().getDataEntityType().getProperties().containsKey("year")){
            yearObj = (DynamicObject) this.getView().getModel().getValue("year");
        }else if(this.getView().getParentView()!=null && (this.getView().getParentView().getModel().getDataEntityType().getProperties().containsKey("year"))){
            yearObj = (DynamicObject) this.getView().getParentView().getModel().getValue("year");
        }
        return yearObj == null ? null : yearObj.getString("number");
    }

    @Override
    public String getBaseEntityId(){
        // When the field key is "membervalue" and the view's entity id is "fidm_disc_variable",
        // the configured entity field decides which base data is listed.
        if("membervalue".equals(this.getFieldKey()) && "fidm_disc_variable".equals(this.view.getEntityId())){
            return this.entity;
        }else{
            return super.getBaseEntityId();
        }
    }


}
