/*
 * Holds the report info module's display settings in one ReportInfoProperty, created with its
 * defaults so the getter returns non-null until a setter is given null.
 */
package kd.epm.far.business.epmclient.module.dto;

import kd.epm.far.business.epmclient.module.dto.property.ReportInfoProperty;

public class ReportInfoModule extends BaseModule{
    public ReportInfoModule() {

    }

    /**
     * Hands the given module to BaseModule; the property field still starts as a fresh default
     * object.
     */
    public ReportInfoModule(BaseModule moduleDto) {
        super(moduleDto);
    }

    private ReportInfoProperty property = new ReportInfoProperty();

    public ReportInfoProperty getProperty() {
        return property;
    }

    public void setProperty(ReportInfoProperty property) {
        this.property = property;
    }
}
