/*
 * Builds a bar or column chart, clustered or stacked, from a module's series data in a Word
 * document using Apache POI. bind creates the chart at a run, fills it via createChart and clears
 * the placeholder; the two-argument createChart passes a null run. createChart reads categories
 * and series from dataResult.data.data, picks direction and grouping from the module type, and
 * validates sizes. It writes categories to data-sheet column 0 and series to columns i+1, then
 * edits the bar XML for overlap, colors and labels before styling and plotting.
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
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBarSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.STDLblPos;

public class BarPoi extends AbstractPoi {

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
		if (dataObject == null || dataObject.get("data") == null) {
			return;
		}
		Map soureceData = (Map) dataObject.get("data");
		List<String> categories = new ArrayList<String>(10);
		List<String> colorTitles = new ArrayList<String>(10);
		List<Number[]> tableData = new ArrayList<Number[]>(10);
		// Without an xAxis list the categories stay empty, so any non-empty series fails the
		// length check below.
		if (soureceData.get("xAxis") != null) {
			categories = (List<String>) soureceData.get("xAxis");
		}
		JSONObject dataFormat = CalculateHelper.getDataFormart(moduleProperties, "dataFormat", "y1");
		// Each series adds its name, or an empty string, and its values run through
		// PoiHelper.getVarArarry with the y1 dataFormat; the two lists stay index-aligned.
		for (Map yData : (List<Map>) soureceData.get("series")) {
			colorTitles.add(yData.get("name") == null ? "" : yData.get("name").toString());
            List<Number> valArarry = (List<Number>) yData.get("data");
			valArarry = PoiHelper.getVarArarry(dataFormat,valArarry);
			tableData.add(valArarry.toArray(new Number[0]));
		}

		// Defaults give horizontal clustered bars with overlap -20, a small gap between bars of
		// one category. CLUSTERED_COLUMNAR and STACKED_COLUMNAR switch to vertical columns;
		// STACKED_COLUMNAR and STACKED_BAR switch to stacked grouping with overlap 100, so the
		// segments sit fully on one another. For example, STACKED_COLUMNAR gives COL, STACKED and
		// 100.
		BarGrouping barGrouping = BarGrouping.CLUSTERED;
		BarDirection barDirection = BarDirection.BAR;
		byte newOverlap = -20;
		String moduleType = moduleProperties.getString("type");
		if (ModuleEnum.CLUSTERED_COLUMNAR.getType().equals(moduleType)
				|| ModuleEnum.STACKED_COLUMNAR.getType().equals(moduleType)) {
			barDirection = BarDirection.COL;
		}
		if (ModuleEnum.STACKED_COLUMNAR.getType().equals(moduleType)
				|| ModuleEnum.STACKED_BAR.getType().equals(moduleType)) {
			barGrouping = BarGrouping.STACKED;
			newOverlap = 100;
		}

		if (colorTitles.size() != tableData.size()) {
			throw new KDBizException(ResManager.loadKDString("颜色标题个数,必须和数组个数相同。", "WordUtils_0", "epm-far-business", new Object[0]));
		}
		for (int n = 0; n < tableData.size(); n++) {
			// Each series needs exactly one value per category, or the export stops with a
			// business exception.
			if (tableData.get(n).length != categories.size()) {
				throw new KDBizException(
						ResManager.loadKDString("每个数组的元素个数,必须和数组个数相同", "WordUtils_1", "epm-far-business", new Object[0]));
			}
		}
		PoiHelper.createChartTitle(chart, moduleProperties, false);

		int numOfPoints = categories.size();

		XDDFDataSource<String> categoriesData = XDDFDataSourcesFactory.fromArray(categories.toArray(new String[0]),
				PoiHelper.setDataSheetRange(chart, numOfPoints, 0), 0);

		// 设置title开始
		PoiHelper.setTitleInDataSheet(chart,moduleProperties.getString("id"),0);
		PoiHelper.setModuleId(run,moduleProperties.getString("id"));
		// 设置title结束

		XDDFCategoryAxis bottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
		XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
		leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);
		// BETWEEN places the categories between tick marks rather than on them, so the bars of a
		// category are not cut at the plot edges.
		leftAxis.setCrossBetween(AxisCrossBetween.BETWEEN);

		PoiHelper.setXAxisTitleFontSize(bottomAxis, moduleProperties);
		PoiHelper.setYAxisTitleFontSize(leftAxis, "y1", moduleProperties);
		PoiHelper.setYAxisMinAndMax(leftAxis, "y1", moduleProperties);

		XDDFChartData data = chart.createData(ChartTypes.BAR, bottomAxis, leftAxis);

		for (int i = 0; i < tableData.size(); i++) {

			XDDFChartData.Series series = data.addSeries(categoriesData, XDDFDataSourcesFactory.fromArray(tableData.get(i),
					PoiHelper.setDataSheetRange(chart, numOfPoints, i + 1), i + 1));

			PoiHelper.setSeriesTitle(chart, series, colorTitles.get(i), i + 1);

		}

		// Grouping and overlap are written only for two or more series; a single series gets
		// neither a grouping change nor an overlap element.
		if (tableData.size() > 1) {
		    XDDFBarChartData barData = (XDDFBarChartData) data;
			barData.setBarGrouping(barGrouping);
			chart.getCTChart().getPlotArea().getBarChartArray(0).addNewOverlap().setVal(newOverlap);
		}
		// 设置各柱的颜色 开始
		data.setVaryColors(true);
		CTBarSer ser;
		for (int i = 0; i < colorTitles.size(); i++) {
			// Series are read back by position from the first bar chart, in the order they were
			// added. Setting invertIfNegative to false keeps negative bars in their normal fill
			// instead of an inverted one.
			ser = chart.getCTChart().getPlotArea().getBarChartArray(0).getSerArray(i);

			ser.addNewSpPr().addNewSolidFill().addNewSrgbClr().xsetVal(PoiHelper.getCtdoptColor(i));

			ser.addNewInvertIfNegative().setVal(false);
		}
		// 设置各柱的颜色 结束
		boolean dataFormatVisible = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y1", "visible", true);
		// dataLabel defaults to "0", meaning no explicit label position; any other value is parsed
		// as a label position name through STDLblPos.
		String dataLabel = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y1", "dataLabel", "0");
		if (dataFormatVisible) {
			for (CTBarSer ctBarSer : chart.getCTChart().getPlotArea().getBarChartArray(0).getSerList()) {
				CTDLbls dLbls = ctBarSer.addNewDLbls();
				PoiHelper.setFormatCode(dLbls, dataFormat);
				PoiHelper.setDataFormatDLbls(dLbls, moduleProperties, "y1", false);
				// 如果设置了数据标签类型就 设置数据标签的位置
				if (StringUtils.isNotEmpty(dataLabel) && !"0".equals(dataLabel)) {
					dLbls.addNewDLblPos().setVal(STDLblPos.Enum.forString(dataLabel));
				}
			}
		}
		// The cast relies on createData with ChartTypes.BAR returning bar chart data; direction is
		// set here, after the series XML edits.
		XDDFBarChartData barData = (XDDFBarChartData) data;
		barData.setBarDirection(barDirection);

		// 设置图例样式
		PoiHelper.setLegendStyle(chart, moduleProperties);
		// 设置网格线
		PoiHelper.setGridLine(chart, moduleProperties);
		// 设置边框线条
		PoiHelper.setBorder(chart, moduleProperties);
		// 设置数轴样式 开始
		PoiHelper.setAxisFormat(chart, moduleProperties,
				DataPatternEnum.getDataPatternByType(dataFormat.getString("unit")), null);
		PoiHelper.setAxisTextAngle(chart, moduleProperties);
		PoiHelper.setAxisVisible(bottomAxis, leftAxis, null, moduleProperties);
		// 设置数轴样式 结束
		chart.plot(data);

	}

}
