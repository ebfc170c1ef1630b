// Stand-in for the host platform.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final int row;
    private final Object value;
    private FormShowParameter formShowParameter;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, int row, Object value) {
        super(source);
        this.row = row;
        this.value = value;
    }

    public int getRow() { return row; }
    public Object getValue() { return value; }
    public FormShowParameter getFormShowParameter() { return formShowParameter; }
    public void setFormShowParameter(FormShowParameter formShowParameter) { this.formShowParameter = formShowParameter; }
    public List<QFilter> getCustomQFilters() { return customQFilters; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
