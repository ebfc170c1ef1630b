/*
 * Draws a single-series doughnut chart from a module's name/value list in a Word document using
 * Apache POI. bind creates the chart at a run, fills it via createChart and clears the
 * placeholder; the two-argument createChart passes a null run. createChart reads the list from
 * dataResult.data.data and converts each value with the pie dataFormat. It writes names to
 * data-sheet column 0 and values to column 1, then colors each slice, adds labels, sets hole size
 * and border, and plots.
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
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDPt;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTHoleSize;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPieSer;

public class DoughnutPoi extends AbstractPoi {

	public static void bind(XWPFRun where, JSONObject moduleProperties)
			throws IOException, InvalidFormatException {
		XWPFChart chart = PoiHelper.createChart(where, moduleProperties);

		createChart(chart, moduleProperties, where);

		PoiHelper.clearPlaceholder(where, false);
	}

	public static void createChart(XWPFChart chart, JSONObject moduleProperties) {
		createChart(chart, moduleProperties, null);
	}

	public static void createChart(XWPFChart chart, JSONObject moduleProperties, XWPFRun run) {
		Map dataObject = getData(moduleProperties);
		JSONObject specialMap = getSpecialMap(moduleProperties);
		// Here the inner data is a list of entries with name and value keys, not a map of xAxis
		// and series as in the bar and area builders.
		if (dataObject == null || dataObject.get("data") == null) {
			return;
		}
		List<Map> soureceData = (List<Map>) dataObject.get("data");
		if (soureceData == null) {
			return;
		}

		JSONObject dataFormat = CalculateHelper.getDataFormart(moduleProperties, "dataFormat", "pie");

		List<String> bottomData = new ArrayList<>(2);
		List<BigDecimal> leftData = new ArrayList<>(2);
		for (Map item : soureceData) {
			bottomData.add(item.get("name") == null ? "" : item.get("name").toString());
			// A missing value counts as "0" before conversion and a missing name becomes an empty
			// label, so every entry yields one slice.
			BigDecimal val = CalculateHelper.convertValueToDecimal(item.get("value") == null ? "0" : item.get("value").toString(),
					dataFormat);

			leftData.add(val);
		}
		// The series title comes from specialMap.detail_name and is applied only when that value
		// is non-empty.
		String yName = null;
		if (specialMap != null) {
			yName = (String) specialMap.get("detail_name");
		}

		PoiHelper.createChartTitle(chart, moduleProperties, false);

		PoiHelper.setLegendStyle(chart, moduleProperties);

		int rownum = bottomData.size();
		XDDFCategoryDataSource bottomDataSource = XDDFDataSourcesFactory
				.fromArray(bottomData.toArray(new String[0]), PoiHelper.setDataSheetRange(chart, rownum, 0), 0);

		XDDFNumericalDataSource<Number> leftDataSource = XDDFDataSourcesFactory.fromArray(
				leftData.toArray(new BigDecimal[0]), PoiHelper.setDataSheetRange(chart, rownum, 1), 1);

		// The doughnut element is inserted at position 0 of the plot area, which is why it is read
		// back later with getDoughnutChartArray(0).
		DoughnutChartData data = new DoughnutChartData(chart,
				chart.getCTChart().getPlotArea().insertNewDoughnutChart(0));
		data.setVaryColors(true);
		// 设置title开始
		PoiHelper.setTitleInDataSheet(chart,moduleProperties.getString("id"),0);
		PoiHelper.setModuleId(run,moduleProperties.getString("id"));

		// 设置title结束

		XDDFChartData.Series series = data.addSeries(bottomDataSource, leftDataSource);
		if (StringUtils.isNotEmpty(yName)) {
			PoiHelper.setSeriesTitle(chart, series, yName, 1);
		}

		CTPieSer ser = chart.getCTChart().getPlotArea().getDoughnutChartArray(0).getSerArray(0);
		CTDPt dpt;
		// 处理各扇区的分别着色
		for (int cIndex = 0; cIndex < rownum; cIndex++) {
			dpt = ser.addNewDPt();
			dpt.addNewIdx().setVal(cIndex);
			dpt.addNewSpPr().addNewSolidFill().addNewSrgbClr().xsetVal(PoiHelper.getCtdoptColor(cIndex));
		}

		boolean dataFormatVisible = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "pie", "visible", true);// 数据格式
		if (dataFormatVisible) {
			CTDLbls dLbls = chart.getCTChart().getPlotArea().getDoughnutChartArray(0).getSerArray(0).addNewDLbls();
			// The label format uses the raw pie dataFormat from DisclosureJsonHelper, while the
			// values were converted with the CalculateHelper result above.
			PoiHelper.setFormatCode(dLbls, DisclosureJsonHelper.getJsonObject(moduleProperties, "dataFormat", "pie"));
			PoiHelper.setDataFormatDLbls(dLbls, moduleProperties, "pie", true);
		}
		CTHoleSize holeSize = chart.getCTChart().getPlotArea().getDoughnutChartArray(0).addNewHoleSize();
		// Hole size is a percentage of the doughnut's diameter, so 50 makes the hole half its
		// outer width.
		holeSize.setVal((short) 50);
		// 设置边框线条
		PoiHelper.setBorder(chart, moduleProperties);
		chart.plot(data);
	}

}
