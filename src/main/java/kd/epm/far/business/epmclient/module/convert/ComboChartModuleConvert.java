/*
 * Converts a combo chart (a line over stacked columns) in both directions between the shared
 * middle-layer LineShareModule and the client-side ComboChartModule. toModule builds the base
 * module, dataset and layout from the middle node, and toMiddle rebuilds the middle node from the
 * module. Type mapping, base info, dataset conversion and sort-code mapping are all delegated to
 * CommonConvertHelper, so the sort codes used here (0 to 5) follow that helper's rules. The two
 * directions are not exact inverses for sort nodes: toModule copies a custom value whenever a sort
 * node exists, while toMiddle copies it back only when the code is 5.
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
import kd.epm.far.business.epmclient.module.dto.ComboChartModule;
import kd.epm.far.business.epmclient.module.dto.property.ComboChartLayout;

/**
 * 折线+比列柱状图
 */
public class ComboChartModuleConvert implements IMiddleModuleConvert<LineShareModule, ComboChartModule> {

    @Override
    public List<String> getTips() {
        // No conversion tips are produced; each call returns a new empty list.
        return new ArrayList<>(0);
    }

    @Override
    public ComboChartModule toModule(MiddleModuleInput input, LineShareModule source) {
        // A null type, or one outside the eight mapped line types, falls back to
        // LINE_STACKED_COLUMNAR.
        ModuleEnum moduleType = CommonConvertHelper.getChartModuleType(source.type, ModuleEnum.LINE_STACKED_COLUMNAR);
        BaseModule baseModule = CommonConvertHelper.getBaseModule(moduleType, source.info, input);
        ComboChartModule module = new ComboChartModule(baseModule);

        // 数据配置
        module.setDataSet(CommonConvertHelper.getDataSet(source.dataset));

        // 布局配置
        ComboChartLayout layout = new ComboChartLayout();
        // With no source layout, the module still gets a new ComboChartLayout that keeps its
        // default values.
        if (source.layout != null) {
            layout.setXAxis(source.layout.xAxisNumber);
            if (source.layout.xSort != null) {
                // The sort code is 0 for a missing type or for a custom sort with an empty value,
                // and 5 for a custom sort with a value.
                layout.setXSortType(CommonConvertHelper.getSortType(source.layout.xSort));
                layout.setXSortCustomValue(source.layout.xSort.customValue);
            }
            layout.setYAxis(source.layout.y1AxisNumber);
            layout.setLegend(source.layout.y1Legend);
            if (source.layout.y1LegendSort != null) {
                layout.setLegendSortType(CommonConvertHelper.getSortType(source.layout.y1LegendSort));
                layout.setLegendSortCustomValue(source.layout.y1LegendSort.customValue);
            }
            layout.setY2Axis(source.layout.y2AxisNumber);
            layout.setLegend2(source.layout.y2Legend);
            if (source.layout.y2LegendSort != null) {
                layout.setLegend2SortType(CommonConvertHelper.getSortType(source.layout.y2LegendSort));
                layout.setLegend2SortCustomValue(source.layout.y2LegendSort.customValue);
            }
        }
        module.setLayout(layout);

        return module;
    }

    @Override
    public LineShareModule toMiddle(MiddleModuleInput input, ComboChartModule source) {
        LineShareModule middle = new LineShareModule();
        // Module type codes that are not line-family types map back to POLYLINE_STACK.
        middle.type = CommonConvertHelper.getChartModuleType(source.getType(), LineShareModule.TypeEnum.POLYLINE_STACK);
        middle.info = CommonConvertHelper.getModuleInfoNode(source, input);

        middle.dataset = CommonConvertHelper.getDataSetNode(source.getDataSet());

        middle.layout = new LineShareModule.LayoutNode();
        // This reads source.getLayout() with no null check, so the module must carry a layout;
        // toModule always sets one.
        middle.layout.xAxisNumber = source.getLayout().getXAxis();
        middle.layout.xSort = new SortNode();
        middle.layout.xSort.type = CommonConvertHelper.getSortType(source.getLayout().getXSortType());
        // 5 = 自定义排序
        if (source.getLayout().getXSortType() == 5) {
            middle.layout.xSort.customValue = source.getLayout().getXSortCustomValue();
        }
        middle.layout.y1AxisNumber = source.getLayout().getYAxis();
        middle.layout.y1Legend = source.getLayout().getLegend();
        // Sort nodes are created for every axis even when no sort was set, so a round trip turns a
        // null sort node into a custom node without a value.
        middle.layout.y1LegendSort = new SortNode();
        middle.layout.y1LegendSort.type = CommonConvertHelper.getSortType(source.getLayout().getLegendSortType());
        if (source.getLayout().getLegendSortType() == 5) {
            middle.layout.y1LegendSort.customValue = source.getLayout().getLegendSortCustomValue();
        }
        middle.layout.y2AxisNumber = source.getLayout().getY2Axis();
        middle.layout.y2Legend = source.getLayout().getLegend2();
        middle.layout.y2LegendSort = new SortNode();
        middle.layout.y2LegendSort.type = CommonConvertHelper.getSortType(source.getLayout().getLegend2SortType());
        if (source.getLayout().getLegend2SortType() == 5) {
            middle.layout.y2LegendSort.customValue = source.getLayout().getLegend2SortCustomValue();
        }

        return middle;
    }
}
