// Stand-in for the host platform: click shows the list form of the base entity; the result comes back to closedCallBack.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    protected final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    protected List<QFilter> qFilters = new ArrayList<>();
    protected String displayProp;
    protected String baseEntityId;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) { beforeF7SelectListeners.add(listener); }
    public String getDisplayProp() { return displayProp; }
    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }
    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }

    /** The list form the picker shows: the base entity's. */
    protected String getFormId() { return getBaseEntityId(); }

    /** Hands the edit's filters to the list parameter. */
    protected void addFilter(ListShowParameter parameter) {
        parameter.setCustomParam("qfilters", new ArrayList<>(qFilters));
    }

    public void click() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(getFormId());
        p.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, -1, getModel() == null ? null : getModel().getValue(getFieldKey()));
        evt.setFormShowParameter(p);
        for (BeforeF7SelectListener l : beforeF7SelectListeners) {
            l.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            return;
        }
        qFilters.addAll(evt.getCustomQFilters());
        addFilter(p);
        CloseCallBack cb = new CloseCallBack();
        cb.setControlKey(getKey());
        p.setCloseCallBack(cb);
        getView().showForm(p);
    }

    /** Puts the returned value into the bound field. */
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            getModel().setValue(getFieldKey(), e.getReturnData());
        }
    }
}
