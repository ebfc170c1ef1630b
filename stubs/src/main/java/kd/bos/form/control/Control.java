// Stand-in for the host platform.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class Control {
    protected String key;
    protected IFormView view;
    protected IDataModel model;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public IDataModel getModel() { return model != null || view == null ? model : view.getModel(); }
    public void setModel(IDataModel model) { this.model = model; }
}
