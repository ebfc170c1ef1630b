// Replaces a class of the voucher-pool product's service API: one query of a data model.
package kd.epm.epbs.business.mservice;

import java.util.List;

public class EPDMDataRequest {
    private String app;
    private String model;
    private int size;
    private List<String> selectFields;
    private List<EPDMFilter> filters;

    public String getApp() { return app; }
    public void setApp(String app) { this.app = app; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }
    public List<String> getSelectFields() { return selectFields; }
    public void setSelectFields(List<String> selectFields) { this.selectFields = selectFields; }
    public List<EPDMFilter> getFilters() { return filters; }
    public void setFilters(List<EPDMFilter> filters) { this.filters = filters; }
}
