/*
 * Converts x/y axis chart modules to and from LineShareModule. The chart type is mapped in both
 * directions by CommonConvertHelper.getChartModuleType, with LINE passed as the second argument.
 * The module type is therefore taken from the middle form's type rather than fixed to one
 * constant. The layout covers the x axis and its sort, the y axis, and the legend and its sort.
 * Only the left, first y axis of the middle form takes part in the conversion.
 */
package kd.epm.far.business.epmclient.module.convert;

import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleConvert;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.dto.LineShareModule;
import kd.epm.far.business.common.module.middle.node.layout.SortNode;
import kd.epm.far.business.epmclient.module.dto.BaseModule;
import kd.epm.far.business.epmclient.module.dto.XYAxisChartModule;
import kd.epm.far.business.epmclient.module.dto.property.XYAxisChartLayout;

public class XYAxisChartModuleConvert implements IMiddleModuleConvert<LineShareModule, XYAxisChartModule> {
    @Override
    public List<String> getTips() {
        return new ArrayList<>(0);
    }

    @Override
    public XYAxisChartModule toModule(MiddleModuleInput input, LineShareModule source) {
        // Unlike the single-type converters, the module type here depends on source.type, so the
        // same class yields different ModuleEnum values.
        ModuleEnum moduleType = CommonConvertHelper.getChartModuleType(source.type, ModuleEnum.LINE);
        BaseModule baseModule = CommonConvertHelper.getBaseModule(moduleType, source.info, input);
        XYAxisChartModule module = new XYAxisChartModule(baseModule);
        module.setDataSet(CommonConvertHelper.getDataSet(source.dataset));

        XYAxisChartLayout layout = new XYAxisChartLayout();
        // Without a layout node, the module receives an XYAxisChartLayout whose axes, legend and
        // sorts are all left at their defaults.
        if (source.layout != null) {
            layout.setXAxis(source.layout.xAxisNumber);
            // The custom sort value is copied whenever a sort node is present, whatever its type.
            // toMiddle only writes it back for type 5.
            if (source.layout.xSort != null) {
                layout.setXSortType(CommonConvertHelper.getSortType(source.layout.xSort));
                layout.setXSortCustomValue(source.layout.xSort.customValue);
            }
            // 仅转换左轴 Y1Axis
            layout.setYAxis(source.layout.y1AxisNumber);
            layout.setLegend(source.layout.y1Legend);
            if (source.layout.y1LegendSort != null) {
                layout.setLegendSortType(CommonConvertHelper.getSortType(source.layout.y1LegendSort));
                layout.setLegendSortCustomValue(source.layout.y1LegendSort.customValue);
            }
        }

        module.setLayout(layout);
        return module;
    }

    @Override
    public LineShareModule toMiddle(MiddleModuleInput input, XYAxisChartModule source) {
        LineShareModule middle = new LineShareModule();
        // The middle type is derived from the module's own type, so toModule maps it back to the
        // same module kind.
        middle.type = CommonConvertHelper.getChartModuleType(source.getType(), LineShareModule.TypeEnum.LINE);
        middle.info = CommonConvertHelper.getModuleInfoNode(source, input);
        middle.dataset = CommonConvertHelper.getDataSetNode(source.getDataSet());

        middle.layout = new LineShareModule.LayoutNode();
        middle.layout.xAxisNumber = source.getLayout().getXAxis();
        // A new x sort node is built on every call. Its custom value is written only when the sort
        // type equals 5; for any other type, customValue stays unset.
        middle.layout.xSort = new SortNode();
        middle.layout.xSort.type = CommonConvertHelper.getSortType(source.getLayout().getXSortType());
        if (source.getLayout().getXSortType() == 5) {
            middle.layout.xSort.customValue = source.getLayout().getXSortCustomValue();
        }
        // 仅转换左轴 Y1Axis
        middle.layout.y1AxisNumber = source.getLayout().getYAxis();
        middle.layout.y1Legend = source.getLayout().getLegend();
        // The legend sort follows the same rule as the x sort: the node is always created, and the
        // custom value is copied only for sort type 5.
        middle.layout.y1LegendSort = new SortNode();
        middle.layout.y1LegendSort.type = CommonConvertHelper.getSortType(source.getLayout().getLegendSortType());
        if (source.getLayout().getLegendSortType() == 5) {
            middle.layout.y1LegendSort.customValue = source.getLayout().getLegendSortCustomValue();
        }

        return middle;
    }
}
