/*
 * Turns a module's series data into a stacked area chart in a Word document using Apache POI. bind
 * creates the chart at a run, fills it through createChart, then clears the placeholder; the
 * two-argument createChart passes a null run. createChart reads categories and series from
 * dataResult.data.data and checks their sizes. It writes the categories to data-sheet column 0 and
 * each series to column i+1, then styles legend, axes, fills, labels, grid and border through
 * PoiHelper before plotting.
 */
package kd.epm.far.business.fidm.word.poi;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.enums.DataPatternEnum;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.calculate.CalculateHelper;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.Grouping;
import org.apache.poi.xddf.usermodel.chart.XDDFAreaChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTAreaSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;

public class AreaPoi extends AbstractPoi{

    public static void bind(XWPFRun where, JSONObject moduleProperties) throws IOException, InvalidFormatException {
        XWPFChart chart = PoiHelper.createChart(where, moduleProperties);
        createChart(chart, moduleProperties, where);
        PoiHelper.clearPlaceholder(where, false);
    }

    public static void createChart(XWPFChart chart, JSONObject moduleProperties) {
        createChart(chart, moduleProperties, null);
    }

    public static void createChart(XWPFChart chart, JSONObject moduleProperties, XWPFRun run) {
        Map dataObject = getData(moduleProperties);
        // getData already returns dataResult.data, and the xAxis/series block sits one level
        // deeper under its own data key; if either level is missing, nothing is added to the
        // chart.
        if (dataObject == null || dataObject.get("data") == null) {
            return;
        }
        Map soureceData = (Map) dataObject.get("data");
        List<String> categories = new ArrayList<>(10);
        List<String> colorTitles = new ArrayList<>(10);
        List<Number[]> tableData = new ArrayList<>(10);
        // Without an xAxis list the categories stay empty, so any non-empty series fails the
        // length check below.
        if (soureceData.get("xAxis") != null) {
            categories = (List<String>) soureceData.get("xAxis");
        }
        JSONObject dataFormat = CalculateHelper.getDataFormart(moduleProperties, "dataFormat", "y1");
        // A missing series list makes this loop throw NullPointerException. Each entry adds its
        // name, or an empty string, as a title, and its values after PoiHelper.getVarArarry
        // applies the y1 dataFormat, keeping both lists index-aligned.
        for (Map yData : (List<Map>) soureceData.get("series")) {
            colorTitles.add(yData.get("name") == null ? "" : yData.get("name").toString());
            List<Number> valArarry = (List<Number>) yData.get("data");
            valArarry = PoiHelper.getVarArarry(dataFormat, valArarry);
            tableData.add(valArarry.toArray(new Number[0]));
        }
        if (colorTitles.size() != tableData.size()) {
            throw new KDBizException(ResManager.loadKDString("颜色标题个数,必须和数组个数相同。",
                    "FidmCalculate_4", "epm-far-business", new Object[0]));
        }
        for (int n = 0; n < tableData.size(); n++) {
            // Every series must hold exactly one value per category: three xAxis labels with a
            // four-value series throws.
            if (tableData.get(n).length != categories.size()) {
                throw new KDBizException(ResManager.loadKDString("每个数组的元素个数,必须和数组个数相同",
                        "FidmCalculate_5", "epm-far-business", new Object[0]));
            }
        }
        PoiHelper.createChartTitle(chart, moduleProperties, false);

        PoiHelper.setLegendStyle(chart, moduleProperties);
        XDDFCategoryAxis bottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
        XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);

        PoiHelper.setXAxisTitleFontSize(bottomAxis, moduleProperties);
        PoiHelper.setYAxisTitleFontSize(leftAxis, "y1", moduleProperties);

        PoiHelper.setYAxisMinAndMax(leftAxis, "y1", moduleProperties);

        // rownum is the category count and sizes both the category column and every series column,
        // which the length check above keeps consistent.
        int rownum = categories.size();
        XDDFCategoryDataSource bottomDataSource = XDDFDataSourcesFactory.fromArray(
                categories.toArray(new String[0]),
                PoiHelper.setDataSheetRange(chart, rownum, 0), 0);

        XDDFAreaChartData data = (XDDFAreaChartData) chart.createData(ChartTypes.AREA, bottomAxis, leftAxis);
        // STACKED grouping piles each series on top of the ones before it instead of drawing each
        // from zero.
        data.setGrouping(Grouping.STACKED);

        PoiHelper.setAxisFormat(chart, moduleProperties,
                DataPatternEnum.getDataPatternByType(dataFormat.getString("unit")), null);
        PoiHelper.setAxisTextAngle(chart, moduleProperties);
        PoiHelper.setAxisVisible(bottomAxis, leftAxis, null, moduleProperties);

        PoiHelper.setTitleInDataSheet(chart,moduleProperties.getString("id"),0);
        // run is null when reached through the two-argument createChart.
        PoiHelper.setModuleId(run,moduleProperties.getString("id"));

        for (int i = 0; i < colorTitles.size(); i++) {
            XDDFNumericalDataSource<Number> leftDataSource = XDDFDataSourcesFactory.fromArray(
                    tableData.get(i), PoiHelper.setDataSheetRange(chart, rownum, i + 1), i + 1);
            XDDFChartData.Series series = data.addSeries(bottomDataSource, leftDataSource);

            PoiHelper.setSeriesTitle(chart, series, colorTitles.get(i), i + 1);
        }
        data.setVaryColors(true);
        CTAreaSer areaSer;
        for (int i = 0; i < colorTitles.size(); i++) {
            // Series are looked up by position in the first area chart of the plot area, which
            // matches because they were added above in colorTitles order. Series i gets the
            // PoiHelper color for index i as a solid fill.
            areaSer = chart.getCTChart().getPlotArea().getAreaChartArray(0).getSerArray(i);
            areaSer.addNewSpPr().addNewSolidFill().addNewSrgbClr().xsetVal(PoiHelper.getCtdoptColor(i));
        }

        // Labels are shown when dataFormat.y1.visible is absent; each series gets its own label
        // element formatted with the y1 dataFormat.
        boolean dataFormatVisible = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y1", "visible", true);
        if (dataFormatVisible) {
            for (int i = 0; i < colorTitles.size(); i++) {
                CTDLbls dLbls = chart.getCTChart().getPlotArea().getAreaChartArray(0).getSerArray(i).addNewDLbls();
                PoiHelper.setFormatCode(dLbls, dataFormat);
                PoiHelper.setDataFormatDLbls(dLbls, moduleProperties, "y1", false);
            }
        }

        PoiHelper.setGridLine(chart, moduleProperties);
        PoiHelper.setBorder(chart, moduleProperties);
        // plot is called once all series, axis and XML-level settings have been applied to the
        // chart.
        chart.plot(data);
    }

}
