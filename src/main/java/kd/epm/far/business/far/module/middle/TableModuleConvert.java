/*
 * Converts a table component between its JSON module form and the TableShareModule middle form, in
 * both directions. toMiddle reads info and dataset through shared helpers. It then builds a format
 * node from the "c" config and its "tableModel", and a layout node from the table model and the
 * dataset request's column and sort lists. toModule goes the other way: it parses a fixed default
 * template, then overwrites info, dataset, format and layout from the middle object, so any key
 * the middle form does not carry keeps the template's value. Builders and setters come in pairs
 * per node, and several setters write a freshly constructed node's values when the middle form has
 * none.
 */
package kd.epm.far.business.far.module.middle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleConvert;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.dto.TableShareModule;
import kd.epm.far.business.common.module.middle.dto.TableShareModule.FormatNode;
import kd.epm.far.business.common.module.middle.dto.TableShareModule.LayoutNode;
import kd.epm.far.business.common.module.middle.node.format.ChartParametersNode;
import kd.epm.far.business.common.module.middle.node.format.base.DescriptNode;
import kd.epm.far.business.common.module.middle.node.format.base.FontNode;
import kd.epm.far.business.common.module.middle.node.format.base.ScrollNode;
import kd.epm.far.business.common.module.middle.node.format.base.TitleNode;
import kd.epm.far.business.common.module.middle.node.format.table.TableSettingsNode;
import kd.epm.far.business.common.module.middle.node.layout.SortNode;
import kd.epm.far.business.common.module.middle.node.layout.TotalNode;
import kd.epm.far.business.common.module.middle.node.layout.table.TableColumnNode;
import kd.epm.far.business.common.module.middle.node.layout.table.TableModelNode;
import kd.epm.far.business.far.enums.SortEnum;
import kd.epm.far.business.far.module.middle.helper.AnalysisMiddleJsonHelper;
import kd.epm.far.business.far.module.middle.helper.AnalysisMiddleNodeHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.common.common.json.JacksonUtils;

/**
 * The only instance state is the tips list, so the static builders and setters can be called
 * without an instance.
 */
public class TableModuleConvert implements IMiddleModuleConvert<TableShareModule,JSONObject>{
	/**
	 * Messages kept for the caller; getTips returns this same list object, so anything added to it
	 * by either side is seen by both.
	 */
	private List<String> tips = new ArrayList<>(100);

	@Override
	public List<String> getTips() {
		return this.tips;
	}
	@Override
	public TableShareModule toMiddle(MiddleModuleInput input, JSONObject module) {
		TableShareModule middle = new TableShareModule();
		middle.info = AnalysisMiddleNodeHelper.createInfo(module);
		middle.dataset = AnalysisMiddleNodeHelper.createDataset(module);
		middle.format = createFormatNode(module);
		middle.layout = createLayoutNode(module);
		return middle;
	}
	/**
	 * Config key of the numeric display format, shared by the read and write directions so both
	 * use the same key.
	 */
	public static String DIGITALFORMAT ="digitalFormat";
	/**
	 * Nodes that need the table model (scroll, total, table settings, font) stay null when the
	 * config has no tableModel, while the others are built from the config or the whole module.
	 * The font is read from tableModel.row, the same object the table settings come from.
	 */
	public static FormatNode createFormatNode(JSONObject module) {
		JSONObject config = module.getJSONObject("c");
		JSONObject tableModel = config.getJSONObject("tableModel");
		FormatNode formatNode =new FormatNode();
		formatNode.dataFormat = AnalysisMiddleNodeHelper.createDataFormatNode(config, DIGITALFORMAT);
		formatNode.body = AnalysisMiddleNodeHelper.createBodyNode(module);
		formatNode.background =  AnalysisMiddleNodeHelper.createBackgroundNode(module);
		formatNode.border =AnalysisMiddleNodeHelper.createBorderNode(module);
		formatNode.chartParameters = AnalysisMiddleNodeHelper.createChartParametersNode(config);
		formatNode.desp = AnalysisMiddleNodeHelper.createDespNode(config);
		formatNode.title = TableModuleConvert.createTitleNode(module);
		if(tableModel !=null){
		    formatNode.scroll = AnalysisMiddleNodeHelper.createScrollNode(tableModel);
		    formatNode.total = TableModuleConvert.createTotalNode(tableModel);
		    formatNode.tableSettings =  TableModuleConvert.createTableSettingsNode(tableModel);
		    formatNode.font = AnalysisMiddleNodeHelper.createFontNodeNode(tableModel.getJSONObject("row"));
		}
		return formatNode;
	}
	/**
	 * Visibility comes from c.title.show with true as the default passed, while the text comes
	 * from the module's top-level "title". The font style is read from the c.title object.
	 */
	public static TitleNode createTitleNode(JSONObject module) {
		TitleNode titleNode = new TitleNode();
		titleNode.visible = DisclosureJsonHelper.getValue(module, "c", "title", "show", true);
		titleNode.content = DisclosureJsonHelper.getValue(module, "title", "");
		titleNode.font = AnalysisMiddleNodeHelper.createFontNodeNode(DisclosureJsonHelper.getJsonObject(module, "c", "title"));
		return titleNode;
	}
	/**
	 * With no row object the node keeps its constructor values. Otherwise each flag, color, width
	 * and the height are read from row with the defaults passed here; for example, a row lacking
	 * "height" yields 44.
	 */
	private static TableSettingsNode createTableSettingsNode(JSONObject tableModel) {
		TableSettingsNode tableSettings = new TableSettingsNode();
		JSONObject row = tableModel.getJSONObject("row");
		if(row==null) {
			return tableSettings;
		}
		// Grid-line flags default to true and the two widths to 1, while the color keys default to
		// empty text; setTableSettings writes back with the same defaults.
		tableSettings.enableHG = DisclosureJsonHelper.getValue(row,"enableHG",true);
		tableSettings.enableHGW =DisclosureJsonHelper.getValue(row,"enableHGW",1);
		tableSettings.backColorH  =DisclosureJsonHelper.getValue(row,"backColorH","");
		tableSettings.enableVG = DisclosureJsonHelper.getValue(row,"enableVG",true);
		tableSettings.enableVGC  =DisclosureJsonHelper.getValue(row,"enableVGC","");
		tableSettings.backColorB =DisclosureJsonHelper.getValue(row,"backColorB","");
		tableSettings.enableHGC  =DisclosureJsonHelper.getValue(row,"enableHGC","");
		tableSettings.enableVGW =DisclosureJsonHelper.getValue(row,"enableVGW",1);
		tableSettings.height = DisclosureJsonHelper.getValue(row,"height",44);
		return tableSettings;
	}
	/**
	 * show becomes true only for a boolean true, so a missing, null or false value gives false.
	 * name is copied as is and may be null.
	 */
	private static TotalNode createTotalNode(JSONObject tableModel) {
		JSONObject total = tableModel.getJSONObject("total");
		TotalNode totalNode = new TotalNode();
		if(total !=null){
			totalNode.name =total.getString("name");
			totalNode.show =Boolean.TRUE.equals(total.getBoolean("show"));
		}
		return totalNode;
	}
	/**
	 * The table model is always built, but columns are read only when the dataset has a "request"
	 * key; otherwise tableColumns keeps the node's initial value.
	 */
	private LayoutNode createLayoutNode(JSONObject module) {
		JSONObject dataset = module.getJSONObject("dataset");
		boolean flag = dataset.containsKey("request");
		TableShareModule.LayoutNode layout = new TableShareModule.LayoutNode();
		layout.tableModel = TableModuleConvert.createTableModel(module);
		if(flag){
			JSONObject request = dataset.getJSONObject("request");
			layout.tableColumns = createTableColumns(request);
		}
		return layout;
	}
	@Override
	public JSONObject toModule(MiddleModuleInput input,TableShareModule middle) {
		JSONObject module = getDefaultJsonObejct();
		AnalysisMiddleJsonHelper.createInfo(module, middle.info);
		AnalysisMiddleNodeHelper.createDataset(module, middle.dataset);
		createFormat(module, middle.format);
		createLayout(module, middle.layout);
		return module;
	}
	/**
	 * A null format leaves the template as it is. With a config present, data format,
	 * chart-parameter flag and description are written first. Title, font, table settings, scroll
	 * and total are written only if the config has a tableModel. Body, background and border are
	 * written on the module whether or not a config exists.
	 */
	public static void createFormat(JSONObject module, FormatNode formatNode) {
		if(formatNode ==null){
			return;
		}

		JSONObject config = module.getJSONObject("c");
		if(config!=null){
		   AnalysisMiddleNodeHelper.setDataFormat(config,formatNode.dataFormat ,DIGITALFORMAT);
		   JSONObject tableModel = config.getJSONObject("tableModel");
		   ChartParametersNode chartParameters = formatNode.chartParameters;
		   if(chartParameters ==null){
			   chartParameters = new ChartParametersNode();
		   }
		   // Chart parameters are stored as a plain boolean on the config, not as an object; a
		   // null node writes a fresh node's enable value.
		   DisclosureJsonHelper.setValue(config, "chartParameters",chartParameters.enable,false);
		   DescriptNode desp = formatNode.desp;
		   if(desp ==null){
			   desp = new DescriptNode();
		   }
		   // The description is written as an object under "desp" with "show" and "content",
		   // defaulting to false and empty text.
		   DisclosureJsonHelper.setValue(config, "desp", "show",desp.visible,false);
		   DisclosureJsonHelper.setValue(config, "desp", "content",desp.content,"");
			if(tableModel !=null){
				JSONObject row = tableModel.getJSONObject("row");
				// Font style goes to the same row object that setTableSettings writes next,
				// mirroring createFormatNode, which reads both from row.
				AnalysisMiddleNodeHelper.setFontStyle(row, formatNode.font);
				// The title is written inside this branch, so a config without tableModel keeps
				// the template's title and title font.
				setTitle(module,formatNode);
				setTableSettings(row,formatNode);
				ScrollNode scroll = formatNode.scroll;
				if(scroll ==null){
					scroll = new ScrollNode();
				}
				// A missing scroll node writes a fresh node's enable value under isScroll, with
				// true as the default passed.
				DisclosureJsonHelper.setValue(tableModel, "isScroll",scroll.enable,true);
				// A source without a tableModel carries no total or tableSettings; setTotal and
				// setTableSettings then write a fresh node's values.
				setTotal(tableModel,formatNode);
			}
		}
		AnalysisMiddleNodeHelper.setBody(module, formatNode.body);
		AnalysisMiddleNodeHelper.setBackground(module,formatNode.background);
		AnalysisMiddleNodeHelper.setBorder(module,formatNode.border);
	}
	/**
	 * Writes name and show under tableModel.total; a null total node is replaced by a fresh one,
	 * so both keys are still written.
	 */
	private static void setTotal(JSONObject tableModel, FormatNode formatNode) {
		TotalNode total = formatNode.total;
		if(total ==null){
			total = new TotalNode();
		}
		DisclosureJsonHelper.setValue(tableModel, "total", "name",total.name,"");
		DisclosureJsonHelper.setValue(tableModel, "total", "show",total.show,false);
	}
	/**
	 * Uses the same keys and defaults as createTableSettingsNode, so the two directions agree on
	 * every row setting.
	 */
	public static void setTableSettings(JSONObject row, FormatNode formatNode) {
		TableSettingsNode tableSettings = formatNode.tableSettings;
		if(tableSettings ==null){
			tableSettings = new TableSettingsNode();
		}
		DisclosureJsonHelper.setValue(row, "enableHG",tableSettings.enableHG,true);
		DisclosureJsonHelper.setValue(row, "enableHGW",tableSettings.enableHGW,1);
		DisclosureJsonHelper.setValue(row, "backColorH", tableSettings.backColorH,"");
		DisclosureJsonHelper.setValue(row, "enableVG",tableSettings.enableVG,true);
		DisclosureJsonHelper.setValue(row, "enableVGC", tableSettings.enableVGC,"");
		DisclosureJsonHelper.setValue(row, "backColorB", tableSettings.backColorB,"");
		DisclosureJsonHelper.setValue(row, "enableHGC", tableSettings.enableHGC,"");
		DisclosureJsonHelper.setValue(row, "enableVGW",tableSettings.enableVGW,1);
		DisclosureJsonHelper.setValue(row, "height", tableSettings.height,44);
	}
	/**
	 * Writes the three places createTitleNode reads: c.title.show, the top-level title text and
	 * the c.title font style. Requires formatNode.title to be set, since its font is read
	 * directly.
	 */
	public static void setTitle(JSONObject module, FormatNode formatNode) {
		TitleNode titleNode = formatNode.title;
		FontNode font = titleNode.font;
		DisclosureJsonHelper.setValue(module, "c", "title","show",titleNode.visible,true);
		DisclosureJsonHelper.setValue(module, "title",titleNode.content,"");
		AnalysisMiddleNodeHelper.setFontStyle(DisclosureJsonHelper.getJsonObject(module, "c", "title"), font);
	}


	/**
	 * Parses a fixed template for a table component through the helper. It supplies a "c" config
	 * whose tableModel holds isScroll true, an empty row, an empty total and an empty header. It
	 * also supplies a dataset that already has a request, so the writers in toModule find those
	 * objects.
	 */
	private JSONObject getDefaultJsonObejct(){
		String defaultStr = "{\"c\":{\"showBack\":true,\"borderColor\":\"rgba(255,255,255, 1)\",\"chartModel\":{\"add\":true,\"relationName\":[],\"edit\":false,\"drillMem\":\"\",\"relationId\":[],\"drill\":false},\"bkColor\":\"#FFFFFF\",\"enableTimedRefresh\":false,\"gridLineShow\":true,\"minWidth\":200,\"title\":{\"backColor\":\"#FFFFFF\",\"underline\":\"none\",\"show\":true,\"fontSize\":18,\"fontStyle\":\"normal\",\"align\":\"center\",\"foreColor\":\"#2A2A2A\",\"fontWeight\":\"normal\"},\"showBorder\":true,\"visibles\":[true,true,true],\"mainVerticalAxis\":\"false\",\"spindleSecondaryVertical\":\"false\",\"minHeight\":260,\"desp\":{\"show\":false,\"content\":\"\"},\"tableModel\":{\"isScroll\":true,\"row\":{},\"total\":{},\"header\":[],\"show\":true},\"borderOpacity\":1,\"mainLevelMainShaft\":\"true\",\"borderWidth\":0,\"spindleSecondaryLevel\":\"false\",\"chartParameters\":false,\"timeInterval\":3,\"opacity\":1,\"borderStyle\":\"dotted\",\"config\":{\"compLinkage\":{\"filterDims\":[],\"isHighLight\":false,\"ids\":[],\"dimMap\":{},\"status\":false},\"rotate\":0,\"charts\":{\"yAxis\":[{\"axisLabel\":{\"rotate\":0,\"textStyle\":{\"enable\":true,\"fontSize\":\"12\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"}},\"nameRotate\":90,\"splitLine\":{\"show\":true},\"name\":\"度量值\",\"nameGap\":40,\"nameLocation\":\"middle\",\"type\":\"value\",\"minorSplitLine\":{\"show\":false}},{\"axisLabel\":{\"rotate\":0,\"textStyle\":{\"enable\":true,\"fontSize\":\"12\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"}},\"nameGap\":30,\"type\":\"value\"}],\"backgroundColor\":\"transparent\",\"xAxis\":[{\"axisLabel\":{\"rotate\":0,\"textStyle\":{\"enable\":true,\"fontSize\":\"12\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"}},\"data\":[\"一月\",\"二月\",\"三月\",\"四月\",\"五月\",\"六月\",\"七月\"],\"nameRotate\":0,\"splitLine\":{\"show\":false},\"name\":\"财年\",\"nameGap\":25,\"nameLocation\":\"middle\",\"type\":\"category\",\"minorSplitLine\":{\"show\":false}}],\"legend\":{\"orient\":\"horizontal\",\"show\":true,\"textStyle\":{},\"align\":\"auto\"},\"grid\":{\"x\":28,\"y\":60,\"y2\":20,\"x2\":20,\"containLabel\":true},\"series\":[{\"data\":[100,200,300,400,500,600,700],\"name\":\"A部门\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"line\"},{\"data\":[200,300,400,500,600,700,800],\"name\":\"B部门\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"line\"},{\"data\":[300,400,500,600,700,800,900],\"name\":\"C部门\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"line\"},{\"data\":[400,500,600,700,800,900,1000],\"name\":\"D部门\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"line\"}],\"tooltip\":{\"appendToBody\":true,\"axisPointer\":{\"type\":\"shadow\"},\"trigger\":\"axis\"},\"textStyle\":{\"enable\":true,\"fontSize\":\"12\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"label\":{\"rotate\":0,\"show\":false,\"fontSize\":14,\"align\":\"center\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"}},\"dataDrillingDown\":{\"path\":[],\"nextRotateEabled\":false,\"type\":\"1\",\"nextDirectEabled\":false},\"dataAreaZoom\":{\"status\":false},\"openStyle\":\"\",\"yLineRotate\":0,\"digitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":false,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"show\":true,\"nextLevelData\":\"\",\"rateSuffix\":\"\",\"top\":\"center\",\"xAxisValue\":{\"min\":0,\"max\":0,\"enabled\":false},\"xRotate\":0,\"map\":{\"dataDisplayMode\":0,\"mapColorConfigMode\":5,\"type\":\"china\",\"displayMode\":0},\"dashboard\":{\"datasetFormula\":[{},{},{},{}],\"data\":\"50\",\"max\":100,\"prefix\":\"\",\"datasetTypes\":[\"\",\"\",\"\",\"\"],\"suffix\":\"\",\"currencySymbols\":\"¥\",\"decimalPlace\":2,\"targetValueCount\":2,\"unit\":1,\"min\":0,\"enableThousands\":false,\"aimValues\":[30,70],\"digitalType\":\"digital\"},\"tagRotate\":0,\"waterfull\":{\"colors\":{\"summary\":\"#0c8fff\",\"up\":\"#1aab40\",\"down\":\"#d64554\"}},\"orient\":\"vertical\",\"yRotate\":0,\"dataNextLevel\":{\"nextLevelData\":\"\",\"status\":false},\"xDigitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"enable\":true,\"prefix\":\"\",\"enableThousands\":true,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"yLDigitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"enable\":true,\"prefix\":\"\",\"enableThousands\":true,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"legendPos\":2,\"yDigitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"enable\":true,\"prefix\":\"\",\"enableThousands\":true,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"label\":\"\",\"sort\":\"\",\"yTextStyle\":{\"color\":\"#6f6f6f\",\"enable\":true,\"fontSize\":12,\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"tagTextStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":12,\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"dataJointSearch\":{\"status\":false},\"yAxisValue\":{\"min\":0,\"max\":0,\"enabled\":false},\"p\":4,\"unit\":1,\"xTextStyle\":{\"color\":\"#6f6f6f\",\"enable\":true,\"fontSize\":12,\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"left\":\"right\",\"yLAxisValue\":{\"min\":0,\"max\":0,\"enabled\":false},\"yLineSubRotate\":0}},\"isNewAdd\":false,\"level\":1,\"h\":320,\"active\":true,\"index\":1,\"pid\":\"0\",\"type\":\"analysis_component_table\",\"title\":\"标题\",\"s\":\"\",\"w\":500,\"name\":\"折线图2\",\"x\":10,\"y\":10,\"id\":\"1911664672172419072\",\"dataset\":{\"number\":\"TestMulRow001\",\"request\":{\"xAxisReName\":\"财年\",\"yAxisReName\":\"度量值\",\"yTitleShow\":false,\"sortSelectX\":\"\",\"sortSelectY\":\"\",\"xTitleShow\":false,\"xAxisNumber\":\"Year\",\"ynameRotate\":90,\"xnameRotate\":0,\"yAxisNumber\":\"FMONEY\",\"yAxisLineNumbers\":[],\"yLineSubRotate\":-90},\"dataSrcType\":\"bcm_model\",\"dimParams\":[],\"name\":\"多行数据集\",\"datesetFilterItems\":[],\"id\":\"1909593124921979904\",\"detail\":[{\"number\":\"Period\",\"name\":\"期间\",\"member\":[\"M_M01\",\"M_M02\",\"M_M03\",\"M_M04\"],\"id\":\"Period\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"Account\",\"name\":\"科目\",\"member\":[\"R1003\"],\"id\":\"Account\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"Scenario\",\"name\":\"情景\",\"member\":[\"MRpt\"],\"id\":\"Scenario\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"Year\",\"name\":\"财年\",\"member\":[\"FY2020\",\"FY2021\",\"FY2022\",\"FY2023\"],\"id\":\"Year\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"Entity\",\"name\":\"组织\",\"member\":[\"Entity.idescendants\"],\"id\":\"Entity\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"FMONEY\",\"name\":\"度量值\",\"id\":\"FMONEY\",\"type\":\"DM\",\"col_type\":\"2\"}],\"type\":\"2\",\"varParams\":[]},\"switchXY\":false,\"CGTheme\":{\"system\":true,\"canvasBgColor\":\"#f2f3f5\",\"index\":0,\"theme\":\"\",\"title\":\"默认\",\"compBgColor\":\"#FFFFFF\",\"contrastColor\":\"#2A2A2A\"}}";
		return AnalysisMiddleJsonHelper.getDefaultJsonObejct(defaultStr);
	}

	
	
	/**
	 * Layout is required, and a null node ends the conversion with a business exception. The table
	 * model is written into c.tableModel, and the columns replace TableColumns on the dataset
	 * request.
	 */
	public static void createLayout(JSONObject module, LayoutNode layoutNode) {
		if(layoutNode ==null){
			 throw new KDBizException(ResManager.loadKDString("无布局数据，无法转换。", "AnalysisMiddleNodeHelper_3", "epm-far-business"));
		}
		JSONObject dataset = module.getJSONObject("dataset");
		JSONObject request =new JSONObject();
		// Presence of the request is recorded before writing, so that a request created here can
		// be attached to the dataset afterwards.
		boolean flag = dataset.containsKey("request");
		if(flag){
			request = dataset.getJSONObject("request");
		}
		createTableModelNode(module,layoutNode.tableModel);
		createTableNode(request,layoutNode.tableColumns,"TableColumns");
		// A newly created request is attached only after it is filled; an existing one has already
		// been changed in place.
		if(!flag){
			dataset.put("request", request);
		}
	}

	/**
	 * Each column is serialized with Jackson and re-parsed with fastjson, so stored entries follow
	 * the Jackson field names of the column objects. The resulting array replaces any previous
	 * value under key, and an empty list stores an empty array.
	 */
	private static void createTableNode(JSONObject request, ArrayList<?> tableColumns,String key) {
		final JSONArray tableColumn = new JSONArray();
		tableColumns.stream().forEach(c->{
			JSONObject datasetObj = JSONObject.parseObject(JacksonUtils.toJson(c));
			tableColumn.add(datasetObj);
		});
		// createLayout always passes "TableColumns", so in the shown calls the array is always
		// stored.
		if(StringUtils.isNotEmpty(key)) {
			request.put(key, tableColumn);
		}
	}

	private static void createTableModelNode(JSONObject module, TableModelNode tableModel) {
		JSONObject config = module.getJSONObject("c");
		JSONObject tableModelNode = config.getJSONObject("tableModel");
		// With no tableModel in the target config, the layout's table model is dropped. A layout
		// without a table model, as from a source that has none, keeps the target's values.
		if(tableModelNode== null || tableModel == null) {
			return;
		}
		// Header defaults to an empty list, bkColor to empty text and show to true, matching the
		// defaults createTableModel reads with.
		DisclosureJsonHelper.setValue(tableModelNode, "header",tableModel.header,new ArrayList<>());
		DisclosureJsonHelper.setValue(tableModelNode, "bkColor",tableModel.bkColor,"");
		DisclosureJsonHelper.setValue(tableModelNode, "show",tableModel.show,true);
	}
	/**
	 * Without a tableModel an empty node is returned. Otherwise header is taken as the config's
	 * JSONArray, which is null when the key is missing, and bkColor and show are read with empty
	 * text and true as defaults.
	 */
	public static TableModelNode createTableModel(JSONObject module) {
		JSONObject config = module.getJSONObject("c");
		JSONObject tableModel = config.getJSONObject("tableModel");
		 if(tableModel ==null){
			  return new TableModelNode();
		 }
		TableModelNode tableModelNode = new TableModelNode();
		tableModelNode.header = tableModel.getJSONArray("header");
		tableModelNode.bkColor = DisclosureJsonHelper.getValue(tableModel, "bkColor", "");
		tableModelNode.show = DisclosureJsonHelper.getValue(tableModel, "show", true);
		return tableModelNode;
	}
	/**
	 * Builds one node per entry of request.TableColumns, in order, and attaches a sort from the
	 * first TableSorts entry whose number matches the column number ignoring case. A "custom" sort
	 * maps to custom. Otherwise col_type "2" selects the money sorts and any other col_type the
	 * name sorts, ascending only when sort is "asc" in any case. For example, {number:"FMONEY",
	 * sort:"ASC", col_type:"2"} gives MONEY_ASC, and {number:"Year", sort:"desc", col_type:"1"}
	 * gives NAME_DESC.
	 */
	public static ArrayList<TableColumnNode> createTableColumns(JSONObject request) {
		ArrayList<TableColumnNode>  tableColumnResults = new ArrayList<>();
		List<JSONObject> tableColumns  = DisclosureJsonHelper.getJSONObjectList(request.getJSONArray("TableColumns"));
		List<JSONObject> tableSorts  = DisclosureJsonHelper.getJSONObjectList(request.getJSONArray("TableSorts"));
		for(JSONObject item: tableColumns) {
			TableColumnNode columnNode = JSON.parseObject(item.toJSONString(), TableColumnNode.class);
			// If several sort entries share a number, only the first one counts.
			JSONObject find =tableSorts.stream().filter(m-> {return columnNode.number.equalsIgnoreCase(m.getString("number"));}).findFirst().orElse(null);
			if(find!=null){
				String sort =find.getString("sort");
				// Any value other than "asc", including a missing sort, counts as descending in
				// the money and name cases.
				boolean isAsc ="asc".equalsIgnoreCase(sort);
				// customValue is copied whatever the sort type, so a money or name sort may carry
				// one too.
				String customValue  = find.getString("customValue");
				String col_type  = find.getString("col_type");
				SortEnum sortEnum=null;
				if("custom".equalsIgnoreCase(sort)){
					sortEnum =SortEnum.custom;
				}else if("2".equalsIgnoreCase(col_type)){
					sortEnum=isAsc?SortEnum.MONEY_ASC:SortEnum.MONEY_DESC;
				}else{
					sortEnum=isAsc?SortEnum.NAME_ASC:SortEnum.NAME_DESC;
				}
				if(sortEnum!=null){
					SortNode sortNode = new SortNode();
					sortNode.type =sortEnum;
					sortNode.customValue =customValue;
					columnNode.sort = sortNode;
				}
			}
			// Columns with no matching sort entry are added with sort as parsed from the column
			// JSON.
			tableColumnResults.add(columnNode);
		}
		return tableColumnResults;
	}


}
