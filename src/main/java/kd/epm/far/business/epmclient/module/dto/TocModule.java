/*
 * A module type that adds no settings to those BaseModule holds.
 */
package kd.epm.far.business.epmclient.module.dto;

public class TocModule extends BaseModule {
    public TocModule() {

    }

    public TocModule(BaseModule moduleDto) {
        super(moduleDto);
    }
}
