/*
 * Renders a pie chart in a Word document from a module's JSON properties. bind creates the chart
 * at a placeholder run, fills it through createChart and only then clears the placeholder.
 * createChart reads the "data" list of name/value entries and turns them into one category column
 * and one value column of a single series. It then gives each slice its own fill colour, adds
 * optional data labels and plots the result.
 */
package kd.epm.far.business.fidm.word.poi;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.calculate.CalculateHelper;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFPieChartData;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDPt;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPieSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.STDLblPos;

public class PiePoi extends AbstractPoi {

	/**
	 * The chart has to exist before it is filled, and the placeholder is cleared last, after the
	 * module id has been attached to the run inside createChart.
	 */
	public static void bind(XWPFRun where, JSONObject moduleProperties) throws IOException, InvalidFormatException {
		XWPFChart chart = PoiHelper.createChart(where, moduleProperties);
		createChart(chart, moduleProperties, where);
		PoiHelper.clearPlaceholder(where, false);
	}

	/**
	 * Passes null as the run, so setModuleId receives no run to tag.
	 */
	public static void createChart(XWPFChart chart, JSONObject moduleProperties) {
		createChart(chart, moduleProperties, null);
	}

	public static void createChart(XWPFChart chart, JSONObject moduleProperties, XWPFRun run) {//NOSONAR
		Map dataObject = getData(moduleProperties);
		JSONObject specialMap = getSpecialMap(moduleProperties);
		// Returning here skips the title, border and plot, so the chart stays exactly as it was
		// created.
		if (dataObject == null || dataObject.get("data") == null) {
			return;
		}
		List<Map> soureceData = (List) dataObject.get("data");
		if (soureceData == null) {
			return;
		}
		JSONObject dataFormat = CalculateHelper.getDataFormart(moduleProperties, "dataFormat", "pie");
		//处理数据
		List<String> bottomData = new ArrayList(2);
		List<BigDecimal> leftData = new ArrayList(2);
		// Each entry yields one category and one value, in list order. A missing name becomes ""
		// and a missing value is parsed as "0". For example, [{name:"A",value:"3"},{name:"B"}]
		// gives categories ["A","B"] and values [3 converted by dataFormat, 0 converted].
		for (Map item : soureceData) {
			bottomData.add(item.get("name") == null ? "" : item.get("name").toString());//NOSONAR
			BigDecimal val = CalculateHelper.convertValueToDecimal(
					item.get("value") == null ? "0" : item.get("value").toString(), dataFormat);
			leftData.add(val);
		}
		// 扩展属性
		String yName = null;
		if (specialMap != null) {
			yName = (String) specialMap.get("detail_name");
		}

		// 赋值
		PoiHelper.createChartTitle(chart, moduleProperties, false);
		PoiHelper.setLegendStyle(chart, moduleProperties);//图例样式
		int rownum = bottomData.size();

		// Both axis arguments are null because a pie chart has no axes.
		XDDFPieChartData data = (XDDFPieChartData) chart.createData(ChartTypes.PIE, null, null);
		data.setVaryColors(true);//每个颜色都显示

		PoiHelper.setTitleInDataSheet(chart, moduleProperties.getString("id"), 0);
		PoiHelper.setModuleId(run, moduleProperties.getString("id"));
		// With no entries, no series is added, but the border and plot below still run.
		if (rownum > 0) {
			// 创建XDDFDataSource
			// XSSFSheet 列是从0开始
			XDDFCategoryDataSource bottomDataSource = XDDFDataSourcesFactory.fromArray(bottomData.toArray(new String[0]),
					PoiHelper.setDataSheetRange(chart, rownum, 0), 0);//NOSONAR
			XDDFNumericalDataSource<Number> leftDataSource = XDDFDataSourcesFactory.fromArray(leftData.toArray(new BigDecimal[0]),
					PoiHelper.setDataSheetRange(chart, rownum, 1), 1);//NOSONAR

			// 添加数据源，饼图将会创建一个系列
			XDDFChartData.Series series = data.addSeries(bottomDataSource, leftDataSource);
			if (StringUtils.isNotEmpty(yName)) {
				PoiHelper.setSeriesTitle(chart, series, yName, 1);
			}

			//每个分类显示不同颜色
			CTPieSer ser = chart.getCTChart().getPlotArea().getPieChartArray(0).getSerArray(0);
			// One data point per slice index from 0 to rownum-1, each filled with the colour
			// getCtdoptColor returns for that index.
			for (int cIndex = 0; cIndex < rownum; cIndex++) {
				CTDPt dpt = ser.addNewDPt();
				dpt.addNewIdx().setVal(cIndex);
				dpt.addNewSpPr().addNewSolidFill().addNewSrgbClr().xsetVal(PoiHelper.getCtdoptColor(cIndex));
			}
			//数据标签
			boolean dataFormatVisible = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "pie", "visible", true);
			if (dataFormatVisible) {
				CTDLbls dLbls = ser.addNewDLbls();
				PoiHelper.setFormatCode(dLbls, DisclosureJsonHelper.getJsonObject(moduleProperties, "dataFormat", "pie"));
				PoiHelper.setDataFormatDLbls(dLbls, moduleProperties, "pie", true);
				String dataLabel = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "pie", "dataLabel", "0");
				// The default "0" means no explicit position is set; any other string is looked up
				// as a label position name.
				if (StringUtils.isNotEmpty(dataLabel) && !"0".equals(dataLabel)) {
					dLbls.addNewDLblPos().setVal(STDLblPos.Enum.forString(dataLabel));
				}
			}
		}
		PoiHelper.setBorder(chart, moduleProperties);
		// Plotting happens last so the series, point colours and labels set above are all
		// included.
		chart.plot(data);
	}
}
