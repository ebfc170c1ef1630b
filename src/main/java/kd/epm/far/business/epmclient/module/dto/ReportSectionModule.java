/*
 * Holds the report section module's settings in one ReportSectionProperty, which starts with an
 * empty dimension member map and two decimal places until a setter replaces it.
 */
package kd.epm.far.business.epmclient.module.dto;

import kd.epm.far.business.epmclient.module.dto.property.ReportSectionProperty;

public class ReportSectionModule extends BaseModule {
    public ReportSectionModule() {

    }

    /**
     * Hands the given module to BaseModule; the property field still starts as a fresh default
     * object.
     */
    public ReportSectionModule(BaseModule moduleDto) {
        super(moduleDto);
    }

    private ReportSectionProperty property = new ReportSectionProperty();

    public ReportSectionProperty getProperty() {
        return property;
    }

    public void setProperty(ReportSectionProperty property) {
        this.property = property;
    }


}
