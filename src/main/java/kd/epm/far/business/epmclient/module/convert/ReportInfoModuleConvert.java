/*
 * Maps a report info module to and from ReportInfoShareModule. toModule creates a REPORT_INFO base
 * module and, when a layout node is present, copies the prefix and converts the type and date
 * format through CommonConvertHelper. toMiddle writes these three values back into a new layout
 * node. The middle form has no year or month offsets, so those values are lost in a round trip.
 */
package kd.epm.far.business.epmclient.module.convert;

import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleConvert;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.dto.ReportInfoShareModule;
import kd.epm.far.business.epmclient.module.dto.BaseModule;
import kd.epm.far.business.epmclient.module.dto.ReportInfoModule;
import kd.epm.far.business.epmclient.module.dto.property.ReportInfoProperty;

public class ReportInfoModuleConvert implements IMiddleModuleConvert<ReportInfoShareModule, ReportInfoModule> {
    @Override
    public List<String> getTips() {
        return new ArrayList<>(0);
    }

    @Override
    public ReportInfoModule toModule(MiddleModuleInput input, ReportInfoShareModule source) {
        BaseModule baseModule = CommonConvertHelper.getBaseModule(ModuleEnum.REPORT_INFO, source.info, input);
        ReportInfoModule module = new ReportInfoModule(baseModule);

        // Without a layout node the property is still attached, but its prefix, type, date format
        // and offsets keep their defaults.
        ReportInfoProperty property = new ReportInfoProperty();
        if (source.layout != null) {
            property.setPrefix(source.layout.prefix);
            property.setReportInfoType(CommonConvertHelper.getReportInfoType(source.layout.type));
            property.setDateFormat(CommonConvertHelper.getReportInfoDateFormat(source.layout.dateFormat));

            // The shared form holds no offsets, so a module converted from it starts with a year
            // and month offset of zero.
            property.setYearOffset(0);
            property.setMonthOffset(0);
        }
        module.setProperty(property);
        return module;
    }

    @Override
    public ReportInfoShareModule toMiddle(MiddleModuleInput input, ReportInfoModule source) {
        ReportInfoShareModule middle = new ReportInfoShareModule();
        middle.info = CommonConvertHelper.getModuleInfoNode(source, input);

        // The property's offsets are not written here; only the prefix, type and date format reach
        // the middle form.
        middle.layout = new ReportInfoShareModule.LayoutNode();
        middle.layout.prefix = source.getProperty().getPrefix();
        middle.layout.type = CommonConvertHelper.getReportInfoType(source.getProperty().getReportInfoType());
        middle.layout.dateFormat = CommonConvertHelper.getReportInfoDateFormat(source.getProperty().getDateFormat());

        return middle;
    }

}
