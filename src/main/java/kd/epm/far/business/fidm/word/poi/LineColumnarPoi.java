/*
 * Builds a combined column-and-line chart inside a Word chart from a module's JSON properties.
 * Each series typed "line" becomes a line on a right-hand value axis, formatted with the y2 data
 * format; every other series becomes a bar on the left axis, formatted with y1. bind creates the
 * chart at the placeholder run, fills it through createChart and then clears the placeholder. In
 * the chart's data sheet, categories fill column 0, bar series follow from column 1 and line
 * series come after the bars. Bar series are added and plotted before the line chart is built, and
 * styling is read back from the XML series by the same indexes.
 */
package kd.epm.far.business.fidm.word.poi;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.far.business.common.enums.DataPatternEnum;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.calculate.CalculateHelper;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xddf.usermodel.chart.AxisCrossBetween;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.BarGrouping;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.MarkerStyle;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFLineChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBarSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLineSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;
import org.openxmlformats.schemas.drawingml.x2006.chart.STDLblPos;

public class LineColumnarPoi extends AbstractPoi {

    /**
     * 绑定图表到模板中。
     * 只支持绑定到段落中。
     *
     * @param paragraph        占位符所在的 run。
     * @param moduleProperties 模块配置信息。
     * @throws IOException            IO 异常。
     * @throws InvalidFormatException 不合法文件格式。
     */
    public static void bind(final XWPFRun paragraph, final JSONObject moduleProperties) throws IOException, InvalidFormatException {
        // The run is passed on so the module id can be recorded against it, and the placeholder is
        // cleared only after the chart is filled.
        XWPFChart chart = PoiHelper.createChart(paragraph, moduleProperties);
        createChart(chart, moduleProperties, paragraph);

        PoiHelper.clearPlaceholder(paragraph, false);
    }

    /**
     * Entry point for callers without a run; the null run is handed on to PoiHelper.setModuleId.
     */
    public static void createChart(XWPFChart chart, JSONObject moduleProperties) {
        createChart(chart, moduleProperties, null);
    }

    public static void createChart(XWPFChart chart, JSONObject moduleProperties, XWPFRun run) {
        // With no data object, or no "data" entry in it, the method returns and leaves the chart
        // empty.
        Map<String, Object> dataObject = getData(moduleProperties);
        if (dataObject == null || dataObject.get("data") == null) {
            return;
        }
        Map<String, Object> soureceData = (Map<String, Object>) dataObject.get("data");
        List<String> categories = new ArrayList<>(10);
        List<String> leftTitles = new ArrayList<>(10);
        List<Number[]> leftData = new ArrayList<>(10);
        List<String> rightTitles = new ArrayList<>(10);
        List<Number[]> rightData = new ArrayList<>(10);

        // Without an xAxis entry the categories stay empty, so numOfPoints below is zero.
        if (soureceData.get("xAxis") != null) {
            categories = (List<String>) soureceData.get("xAxis");
        }
        JSONObject dataFormatY1 = CalculateHelper.getDataFormart(moduleProperties, "dataFormat", "y1");
        JSONObject dataFormatY2 = CalculateHelper.getDataFormart(moduleProperties, "dataFormat", "y2");
        // A series goes to the right axis only when its type is exactly "line"; a missing or other
        // type goes to the bars. For example, series A typed "bar" and B typed "line" give
        // leftTitles [A] and rightTitles [B]. A title and its values are appended together, so
        // index i means the same series in each pair of lists, and a null name becomes an empty
        // string.
        for (Map<String, Object> yData : (List<Map<String, Object>>) soureceData.get("series")) {
            if ("line".equals(yData.get("type"))) {
                rightTitles.add(yData.get("name") == null ? "" : yData.get("name").toString());
                List<Number> valArarry = (List<Number>) yData.get("data");
                valArarry = PoiHelper.getVarArarry(dataFormatY2, valArarry);
                rightData.add(valArarry.toArray(new Number[0]));
            } else {
                leftTitles.add(yData.get("name") == null ? "" : yData.get("name").toString());
                List<Number> valArarry = (List<Number>) yData.get("data");
                valArarry = PoiHelper.getVarArarry(dataFormatY1, valArarry);
                leftData.add(valArarry.toArray(new Number[0]));
            }
        }


        // Columns are clustered and vertical by default; only the stacked line-column module type
        // switches the grouping to STACKED, and the direction is COL for every type.
        BarGrouping barGrouping = BarGrouping.CLUSTERED;
        BarDirection barDirection = BarDirection.COL;
        String moduleType = moduleProperties.getString("type");
        if (ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType().equals(moduleType)) {
            barGrouping = BarGrouping.CLUSTERED;
        } else if (ModuleEnum.LINE_STACKED_COLUMNAR.getType().equals(moduleType)) {
            barGrouping = BarGrouping.STACKED;
        }

        //图表标题
        PoiHelper.createChartTitle(chart, moduleProperties, false);
        // The same module id is written into the data sheet and, when a run is given, onto the
        // run.
        PoiHelper.setTitleInDataSheet(chart, moduleProperties.getString("id"), 0);
        PoiHelper.setModuleId(run, moduleProperties.getString("id"));

        // In the data sheet, column 0 holds the categories, then the bar series, then the line
        // series, with one row per category.
        int numOfPoints = categories.size();
        // Category labels back column 0 of the data sheet, and every bar and line series below
        // reuses this one source, so all share the same categories.
        XDDFDataSource<String> categoriesData = XDDFDataSourcesFactory.fromArray(
                categories.toArray(new String[0]), PoiHelper.setDataSheetRange(chart, numOfPoints, 0), 0);

        XDDFCategoryAxis bottomAxis = chart.createCategoryAxis(AxisPosition.TOP); //横坐标轴(类别轴)
        XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);   //纵坐标轴(数值轴)
        PoiHelper.setXAxisTitleFontSize(bottomAxis, moduleProperties);
        PoiHelper.setYAxisTitleFontSize(leftAxis, "y1", moduleProperties);

        PoiHelper.setYAxisMinAndMax(leftAxis, "y1", moduleProperties);
        // The axes are linked both ways; the left axis crosses at the minimum, and bars sit
        // between category ticks.
        leftAxis.crossAxis(bottomAxis);
        bottomAxis.crossAxis(leftAxis);
        leftAxis.setCrosses(AxisCrosses.MIN);
        leftAxis.setCrossBetween(AxisCrossBetween.BETWEEN);

        //为了设置一些额外的细节
        CTPlotArea plotArea = chart.getCTChart().getPlotArea();
        //左轴数据 create axis and data
        XDDFChartData barData = chart.createData(ChartTypes.BAR, bottomAxis, leftAxis);
        for (int i = 0; i < leftData.size(); i++) {
            XDDFNumericalDataSource<Number> dataSource = XDDFDataSourcesFactory.fromArray(leftData.get(i),
                    PoiHelper.setDataSheetRange(chart, numOfPoints, i + 1), i + 1);
            XDDFChartData.Series series = barData.addSeries(categoriesData, dataSource);
            PoiHelper.setSeriesTitle(chart, series, leftTitles.get(i), i + 1);
        }
        ((XDDFBarChartData) barData).setBarDirection(barDirection);
        ((XDDFBarChartData) barData).setBarGrouping(barGrouping);
        // An overlap of 100 stacks a category's segments fully on one another, while -20 leaves a
        // small gap between clustered bars. Bar chart index 0 exists because barData was created
        // above.
        plotArea.getBarChartArray(0).addNewOverlap().setVal(barGrouping == BarGrouping.STACKED ? (byte) 100 : (byte) -20);
        barData.setVaryColors(true);

        for (int i = 0; i < leftTitles.size(); i++) {
            // XML series i matches leftTitles i because bar series were added in list order; each
            // series gets the palette colour for its index.
            CTBarSer ser = chart.getCTChart().getPlotArea().getBarChartArray(0).getSerArray(i);
            ser.addNewSpPr().addNewSolidFill().addNewSrgbClr().xsetVal(PoiHelper.getCtdoptColor(i));
        }
        // Bar labels stay on unless y1 visible is false. A dataLabel of "0" or empty adds no
        // explicit position; any other value is used as a label position name.
        boolean dataFormatVisible = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y1", "visible", true);
        String dataLabel = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y1", "dataLabel", "0");
        if (dataFormatVisible) {
            for (int i = 0; i < leftTitles.size(); i++) {
                CTDLbls dLbls = chart.getCTChart().getPlotArea().getBarChartArray(0).getSerArray(i).addNewDLbls();
                PoiHelper.setFormatCode(dLbls, dataFormatY1);
                PoiHelper.setDataFormatDLbls(dLbls, moduleProperties, "y1", false);
                //设置了现在标签
                if (StringUtils.isNotEmpty(dataLabel) && !"0".equals(dataLabel)) {
                    dLbls.addNewDLblPos().setVal(STDLblPos.Enum.forString(dataLabel));
                }
            }
        }
        chart.plot(barData);

        //右轴数据
        XDDFValueAxis rightAxis = null;
        // The right axis and line chart exist only when at least one series is typed "line";
        // otherwise rightAxis stays null when passed to setAxisVisible.
        if (rightData != null && rightData.size() > 0) {

            rightAxis = chart.createValueAxis(AxisPosition.RIGHT);   //纵坐标轴(数值轴)
            PoiHelper.setYAxisTitleFontSize(rightAxis, "y2", moduleProperties);

            PoiHelper.setYAxisMinAndMax(rightAxis, "y2", moduleProperties);
            // Crossing at MAX places this axis on the far side of the shared category axis,
            // opposite the left axis.
            rightAxis.setCrosses(AxisCrosses.MAX);
            rightAxis.setCrossBetween(AxisCrossBetween.BETWEEN);
            rightAxis.crossAxis(bottomAxis);
            bottomAxis.crossAxis(rightAxis);

            XDDFChartData lineData = chart.createData(ChartTypes.LINE, bottomAxis, rightAxis);
            for (int i = 0; i < rightData.size(); i++) {
                XDDFNumericalDataSource<Number> dataSource = XDDFDataSourcesFactory.fromArray(rightData.get(i),
                        PoiHelper.setDataSheetRange(chart, numOfPoints, leftData.size() + i + 1), leftData.size() + i + 1);
                XDDFLineChartData.Series series = (XDDFLineChartData.Series) lineData.addSeries(categoriesData, dataSource);
                PoiHelper.setSeriesTitle(chart, series, rightTitles.get(i), leftData.size() + i + 1);
                series.setMarkerStyle(MarkerStyle.NONE);
            }
            lineData.setVaryColors(true);

            for (int i = 0; i < rightTitles.size(); i++) {
                CTLineSer ser = chart.getCTChart().getPlotArea().getLineChartArray(0).getSerArray(i);
                // Line colours restart at palette index 0, so the first line gets the same colour
                // as the first bar.
                ser.addNewSpPr().addNewLn().addNewSolidFill().addNewSrgbClr().xsetVal(PoiHelper.getCtdoptColor(i));
            }
            boolean dataFormatVisible2 = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y2", "visible", true);
            String dataLabel2 = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y2", "dataLabel", "0");
            if (dataFormatVisible2) {
                for (int i = 0; i < rightTitles.size(); i++) {
                    CTDLbls dLbls = chart.getCTChart().getPlotArea().getLineChartArray(0).getSerArray(i).addNewDLbls();
                    PoiHelper.setFormatCode(dLbls, dataFormatY2);
                    // Unlike bar labels, line labels are explicitly set to show only the value,
                    // with series and category names hidden, before the shared y2 label settings
                    // are applied.
                    dLbls.addNewShowSerName().setVal(false);
                    dLbls.addNewShowCatName().setVal(false);
                    dLbls.addNewShowVal().setVal(true);
                    PoiHelper.setDataFormatDLbls(dLbls, moduleProperties, "y2", false);
                    //设置了现在标签
                    if (StringUtils.isNotEmpty(dataLabel2) && !"0".equals(dataLabel2)) {
                        dLbls.addNewDLblPos().setVal(STDLblPos.Enum.forString(dataLabel2));
                    }

                }
            }
            chart.plot(lineData);
        }

        PoiHelper.setGridLine(chart, moduleProperties);
        PoiHelper.setBorder(chart, moduleProperties);
        // Both axis number formats come from the units in the y1 and y2 data formats, whether or
        // not a right axis was created.
        PoiHelper.setAxisFormat(chart, moduleProperties, DataPatternEnum.getDataPatternByType(dataFormatY1.getString("unit")),
                DataPatternEnum.getDataPatternByType(dataFormatY2.getString("unit")));
        PoiHelper.setAxisTextAngle(chart, moduleProperties);
        PoiHelper.setAxisVisible(bottomAxis, leftAxis, rightAxis, moduleProperties);
        PoiHelper.setLegendStyle(chart, moduleProperties);
    }
}
