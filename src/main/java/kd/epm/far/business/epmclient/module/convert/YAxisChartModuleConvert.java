/*
 * Converts YAxisChartModule to and from PieShareModule. The chart type passes through
 * CommonConvertHelper.getChartModuleType in both directions. The layout carries the value field as
 * yAxis, plus a legend field and its sort; the property carries only a money unit. The money unit
 * is an int on the module and a DataPatternEnum in the middle form, linked through the enum's type
 * string.
 */
package kd.epm.far.business.epmclient.module.convert;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DataPatternEnum;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleConvert;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.dto.PieShareModule;
import kd.epm.far.business.common.module.middle.node.format.base.DataFormatNode;
import kd.epm.far.business.common.module.middle.node.layout.SortNode;
import kd.epm.far.business.epmclient.module.dto.BaseModule;
import kd.epm.far.business.epmclient.module.dto.YAxisChartModule;
import kd.epm.far.business.epmclient.module.dto.property.YAxisChartLayout;
import kd.epm.far.business.epmclient.module.dto.property.YAxisChartProperty;

public class YAxisChartModuleConvert implements IMiddleModuleConvert<PieShareModule, YAxisChartModule> {
    @Override
    public List<String> getTips() {
        return new ArrayList<>(0);
    }

    @Override
    public YAxisChartModule toModule(MiddleModuleInput input, PieShareModule source) {
        ModuleEnum moduleType = CommonConvertHelper.getChartModuleType(source.type);
        BaseModule baseModule = CommonConvertHelper.getBaseModule(moduleType, source.info, input);
        YAxisChartModule module = new YAxisChartModule(baseModule);
        module.setDataSet(CommonConvertHelper.getDataSet(source.dataset));

        YAxisChartLayout layout = new YAxisChartLayout();
        // Without a layout node, the module gets a YAxisChartLayout whose axis, legend and sort
        // keep their defaults.
        if (source.layout != null) {
            // The middle form's displayValueNumber becomes the module's yAxis, and toMiddle maps
            // it back the same way.
            layout.setYAxis(source.layout.displayValueNumber);
            layout.setLegend(source.layout.legendNumber);
            if (source.layout.legendSort != null) {
                layout.setLegendSortType(CommonConvertHelper.getSortType(source.layout.legendSort));
                layout.setLegendSortCustomValue(source.layout.legendSort.customValue);
            }
        }
        module.setLayout(layout);

        YAxisChartProperty property = new YAxisChartProperty();
        if (source.format != null && source.format.dataFormat != null) {
            // The unit's type string is parsed as an int. toMiddle reverses this by looking up the
            // enum with that int's string form, for example a type of "3" becomes money unit 3,
            // which becomes type "3" again.
            property.setMoneyUnit(Integer.parseInt(source.format.dataFormat.unit.getType()));
        }
        module.setProperty(property);
        return module;
    }

    @Override
    public PieShareModule toMiddle(MiddleModuleInput input, YAxisChartModule source) {
        PieShareModule middle = new PieShareModule();
        middle.type = CommonConvertHelper.getChartModuleType(source.getType());
        middle.info = CommonConvertHelper.getModuleInfoNode(source, input);
        middle.dataset = CommonConvertHelper.getDataSetNode(source.getDataSet());

        middle.layout = new PieShareModule.LayoutNode();
        middle.layout.legendNumber = source.getLayout().getLegend();
        middle.layout.displayValueNumber = source.getLayout().getYAxis();
        // A new legend sort node is built on every call. Its custom value is written only when the
        // sort type equals 5; for any other type, customValue stays unset.
        middle.layout.legendSort = new SortNode();
        middle.layout.legendSort.type = CommonConvertHelper.getSortType(source.getLayout().getLegendSortType());
        if (source.getLayout().getLegendSortType() == 5) {
            middle.layout.legendSort.customValue = source.getLayout().getLegendSortCustomValue();
        }

        // The format and data format nodes are created fresh, and only the unit is set; the other
        // data format fields keep the DataFormatNode defaults.
        middle.format = new PieShareModule.FormatNode();
        middle.format.dataFormat = new DataFormatNode();
        middle.format.dataFormat.unit = DataPatternEnum.getDataPatternByType(StringUtils.getStringValue(source.getProperty().getMoneyUnit()));
        return middle;
    }
}
