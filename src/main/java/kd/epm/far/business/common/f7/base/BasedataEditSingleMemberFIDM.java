/*
 * A single-select base data field. Its click opens the fidm_singlemember form modally and passes
 * commonF7Input as JSON, and its closedCallBack writes the chosen object's id into the model.
 * Registered BeforeF7Select listeners run first and can cancel the open. setCustomFilter stores
 * the filter on commonF7Input, so the filter reaches the picker only if it is set before click.
 */
package kd.epm.far.business.common.f7.base;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.f7.dto.FIDMF7SingleInput;

/**
 * 单成员 F7
 */
public class BasedataEditSingleMemberFIDM extends BasedataEdit implements IF7Operator {

    private FIDMF7SingleInput commonF7Input = null;

    // F7字段名称，如果callBackClassName不为空，则用作f7登记的字段名称，回填数据也用这个名称
    protected String f7Name;

    // 自定义回调java类的全名
    protected String callBackClassName;

    /**
     * Listeners get row -1, the field's current value and the same FormShowParameter that is
     * opened later. Parameters they add are kept unless click sets the same key afterwards, and
     * click always sets the form id and the show type itself.
     */
    @Override
    public void click() {

        FormShowParameter parameter = new FormShowParameter();
        int row = -1;
        if (this.beforeF7SelectListeners != null && this.beforeF7SelectListeners.size() > 0) {
            BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, row, this.getModel().getValue(this.key));
            evt.setFormShowParameter(parameter);

            for (BeforeF7SelectListener l : this.beforeF7SelectListeners) {
                l.beforeF7Select(evt);
            }

            if (evt.isCancel()) {
                return;
            }
        }

        // The input is serialized with fastjson at this point, so changes to commonF7Input made
        // after click do not reach the open picker.
        if (this.commonF7Input != null) {
            parameter.setCustomParam("inputEnityParam", JSON.toJSONString(commonF7Input));
        }

        parameter.setFormId("fidm_singlemember");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack();
        // Without a custom callback class only the control key is set, so the result comes back to
        // this control. Otherwise the named class receives it under action id f7Name.
        if (StringUtils.isEmpty(callBackClassName)) {
            closeCallBack.setControlKey(this.getKey());
        } else {
            closeCallBack.setClassName(callBackClassName);
            closeCallBack.setActionId(f7Name);
        }

        parameter.setCloseCallBack(closeCallBack);
        if (commonF7Input != null) {
            parameter.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "F7Helper_0", "epm-far-business"), commonF7Input.getDimName()));
        }

        this.view.showForm(parameter);
    }

    /**
     * Does nothing when the picker returns null. For a field inside an entry the id goes to the
     * entry's current row, otherwise to the header field, and in both cases the target is the
     * field named f7Name.
     */
    public void closedCallBack(ClosedCallBackEvent e) {

        DynamicObject dynamicObject = (DynamicObject) e.getReturnData();
        if (dynamicObject != null) {
            IDataEntityProperty property = getProperty();
            if (isEntryProperty(property)) {
                int row = getModel().getEntryCurrentRowIndex(property.getParent().getName());
                getModel().setValue(f7Name, dynamicObject.get("id"), row);
            } else {
                getModel().setValue(f7Name, dynamicObject.get("id"));
            }
        }

    }


    public FIDMF7SingleInput getCommonF7Input() {
        return commonF7Input;
    }

    public void setCommonF7Input(FIDMF7SingleInput commonF7Input) {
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

    @Override
    public void setCustomFilter(QFilter customerFilter) {
        if (commonF7Input != null) {
            commonF7Input.setCustomFilter(customerFilter);
        }

    }


}
