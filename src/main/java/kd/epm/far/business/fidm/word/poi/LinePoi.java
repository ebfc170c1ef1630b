/*
 * Builds a single-axis line chart inside a Word chart from a module's JSON properties. Every entry
 * in "series" becomes one line on the left value axis, with values shaped by the y1 data format.
 * Before any chart part is created, each series must have exactly one value per category, or a
 * KDBizException stops the build. In the data sheet, categories fill column 0 and series fill
 * columns 1 to n in input order; colours and labels are then applied to the XML series by the same
 * indexes, and the data is plotted last.
 */
package kd.epm.far.business.fidm.word.poi;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.enums.DataPatternEnum;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.calculate.CalculateHelper;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.MarkerStyle;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFLineChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLineSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.STDLblPos;

public class LinePoi extends AbstractPoi {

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
        List<String> categories = new ArrayList<>(10);//类目值
        List<String> colorTitles = new ArrayList<>(10);  //系列名
        List<Number[]> tableData = new ArrayList<>(10);//图形表格数据

        if (soureceData.get("xAxis") != null) {
            categories = (List<String>) soureceData.get("xAxis");
        }
        JSONObject dataFormat = CalculateHelper.getDataFormart(moduleProperties, "dataFormat", "y1");
        // Series keep their input order, which later fixes their data sheet column and colour. A
        // null name becomes an empty string, and each value list passes through the y1 data format
        // before being turned into an array.
        for (Map<String, Object> yData : (List<Map<String, Object>>) soureceData.get("series")) {
            colorTitles.add(yData.get("name") == null ? "" : yData.get("name").toString());
            List<Number> valArarry = (List<Number>) yData.get("data");
            valArarry = PoiHelper.getVarArarry(dataFormat, valArarry);
            tableData.add(valArarry.toArray(new Number[0]));
        }


        if (colorTitles.size() != tableData.size()) {
            throw new KDBizException(ResManager.loadKDString("颜色标题个数,必须和数组个数相同。", "FidmCalculate_4",
                    "epm-far-business", new Object[0]));
        }
        // The lengths checked are those after formatting. With three categories, a series of four
        // values throws, as does any series when xAxis is missing and categories are empty.
        for (Number[] tableDatum : tableData) {
            if (tableDatum.length != categories.size()) {
                throw new KDBizException(ResManager.loadKDString("每个数组的元素个数,必须和数组个数相同", "FidmCalculate_5",
                        "epm-far-business", new Object[0]));
            }
        }
        //图表标题
        PoiHelper.createChartTitle(chart, moduleProperties, false);
        //图例
        PoiHelper.setLegendStyle(chart, moduleProperties);
        XDDFCategoryAxis bottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM); //横坐标轴(类别轴)
        XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);   //纵坐标轴(数值轴)
        PoiHelper.setXAxisTitleFontSize(bottomAxis, moduleProperties);
        PoiHelper.setYAxisTitleFontSize(leftAxis, "y1", moduleProperties);

        PoiHelper.setYAxisMinAndMax(leftAxis, "y1", moduleProperties);
        int rownum = categories.size();
        // Category labels back column 0 of the data sheet, and every series reuses this one
        // source.
        XDDFCategoryDataSource bottomDataSource = XDDFDataSourcesFactory.fromArray(categories.toArray(new String[0]),
                PoiHelper.setDataSheetRange(chart, rownum, 0), 0);

        //折线类型
        XDDFLineChartData data = (XDDFLineChartData) chart.createData(ChartTypes.LINE, bottomAxis, leftAxis);
        //全局数值格式
        PoiHelper.setAxisFormat(chart, moduleProperties, DataPatternEnum.getDataPatternByType(dataFormat.getString("unit")), null);
        PoiHelper.setAxisTextAngle(chart, moduleProperties);
        PoiHelper.setAxisVisible(bottomAxis, leftAxis, null, moduleProperties);
        PoiHelper.setTitleInDataSheet(chart, moduleProperties.getString("id"), 0);
        PoiHelper.setModuleId(run, moduleProperties.getString("id"));

        for (int i = 0; i < colorTitles.size(); i++) {
            // Series i is stored in data sheet column i + 1, so three series use columns 1, 2 and
            // 3.
            XDDFNumericalDataSource<Number> leftDataSource = XDDFDataSourcesFactory.fromArray(tableData.get(i),
                    PoiHelper.setDataSheetRange(chart, rownum, i + 1), i + 1);
            XDDFLineChartData.Series series = (XDDFLineChartData.Series) data.addSeries(bottomDataSource, leftDataSource);
            PoiHelper.setSeriesTitle(chart, series, colorTitles.get(i), i + 1);
            series.setSmooth(false);
            series.setMarkerStyle(MarkerStyle.NONE);
        }
        data.setVaryColors(true);

        for (int i = 0; i < colorTitles.size(); i++) {
            // XML series i matches colorTitles i because series were added in list order; each
            // line gets the palette colour for its index.
            CTLineSer ser = chart.getCTChart().getPlotArea().getLineChartArray(0).getSerArray(i);
            ser.addNewSpPr().addNewLn().addNewSolidFill().addNewSrgbClr().xsetVal(PoiHelper.getCtdoptColor(i));
        }

        boolean dataFormatVisible = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y1", "visible", true);
        String dataLabel = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y1", "dataLabel", "0");
        // Labels stay on unless y1 visible is false. A dataLabel of "0" or empty adds no explicit
        // position; any other value is used as a label position name.
        if (dataFormatVisible) {
            for (int i = 0; i < colorTitles.size(); i++) {
                CTDLbls dLbls = chart.getCTChart().getPlotArea().getLineChartArray(0).getSerArray(i).addNewDLbls();
                PoiHelper.setFormatCode(dLbls, dataFormat);
                PoiHelper.setDataFormatDLbls(dLbls, moduleProperties, "y1", false);
                //设置了现在标签
                if (StringUtils.isNotEmpty(dataLabel) && !"0".equals(dataLabel)) {
                    dLbls.addNewDLblPos().setVal(STDLblPos.Enum.forString(dataLabel));
                }
            }
        }
        PoiHelper.setGridLine(chart, moduleProperties);
        PoiHelper.setBorder(chart, moduleProperties);
        // Data is plotted only after colours, labels, grid lines and border are set on the chart.
        chart.plot(data);
    }
}
