/*
 * Builds a Word table model from a dataset-backed table module. createTable splits the configured
 * columns into money and other fields and writes them into the module's specialMap. It then
 * fetches the dataset rows and hands them to createTableNode, which gets header and row cells from
 * getCellData and column width fractions from getColWidths. createTableNode emits an optional
 * merged title row, then the header row and data rows, styling each text run through setTextNode,
 * and returns the count of leading non-data rows so convertToString can skip them when it flattens
 * the data rows into one text node.
 */
package kd.epm.far.business.fidm.module.calculate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.dataset.filter.DatasetFilterHelper;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.module.calculate.dto.TableCalCellData;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordParagraphNode;
import kd.epm.far.business.fidm.word.dto.WordTableCellNode;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.WordTableRowNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;

/**
 * 表格数据计算
 *
 */
public class TableCalculate {


    /**
     * 表格数据站位符计算
     *
     * @param dmModelId
     * @param chapterId
     * @param dimDefaultMembers
     * @param moduleProperties
     * @return
     */
    public static JSONObject createTable(Long dmModelId, Long chapterId,
                                         List<DimensionInfo> dimDefaultMembers, JSONObject moduleProperties) {
        String msg = "";
        String moduleName = moduleProperties.getString("name");

        //先获取数据集中字段类型：金额类型的字段属性需要特殊处理
        long moduleId = DisclosureJsonHelper.getValue(moduleProperties, "dataset", "id", 0L);
        // The dataset id is read from dataset.id with 0 as the default; the returned set names the
        // columns whose values are amounts.
        Set<String> moneyKeySet = DatasetFilterHelper.getMoneyKeySet(dmModelId, moduleId);

        JSONArray tableProperty = DisclosureJsonHelper.getJSONArray(moduleProperties, "table", "property");

        // Sized for every configured column, but only non-money columns fill it, so with 5 columns
        // of which 2 are money columns, slots 3 and 4 stay null.
        String[] fields = new String[tableProperty.size()];
        int index = 0;
        List<String> moneyList = new ArrayList<>(2);

        for (Object columnObject : tableProperty) {
            JSONObject column = (JSONObject) columnObject;
            String columnName = column.getString("column");
            // A money column listed twice is added to moneyList only once; repeated non-money
            // columns are not filtered and take another slot.
            if (moneyList.contains(columnName)) {
                continue;
            }
            if (moneyKeySet.contains(columnName)) {
                // 金额类字段不加入 fields
                moneyList.add(columnName);
            } else {
                fields[index] = columnName;
                index++;
            }
        }

        JSONObject specialMap = moduleProperties.getJSONObject("specialMap");
        // specialMap must already be present in the module settings; without it a localized error
        // naming the module is thrown.
        if (specialMap == null) {
            msg = String.format(ResManager.loadKDString("%s\uff1a\u7ec4\u4ef6\u6570\u636e\u683c\u5f0f\u7b49\u8bbe\u7f6e\u4e0d\u5b58\u5728\u3002", "ModuleDataGeneralHelper_7", "epm-far-business", new Object[0]), moduleName);
            throw new KDBizException(msg);
        }

        // 金额类字段放入 y， 其他字段放入 fields
        specialMap.put("y", moneyList.toArray(new String[0]));
        // These entries go into the specialMap taken from moduleProperties before getDataSetInfo
        // is called with the same moduleProperties, so the split of money and other fields is in
        // place when the data is fetched.
        specialMap.put("fields", fields);

        Map<String, Object> dataMap = ModuleDataGeneralHelper
                .getDataSetInfo(dmModelId, chapterId, moduleProperties, dimDefaultMembers);

        // A non-empty error text from the data check ends the call with a failure result, and no
        // table is built.
        String errorInfo = CalculateHelper.getDataError(moduleName, dataMap);
        if (!StringUtils.isEmpty(errorInfo)) {
            return ModuleDataGeneralHelper.dataResultFail(errorInfo);
        }

        // The tuple pairs the table with its count of title and header rows, which convertToString
        // needs to skip those rows.
        Tuple<WordTableNode, Integer> tableNodeTuple = createTableNode(moduleProperties, dataMap);
        if (tableNodeTuple != null) {
            dataMap.put("tableNode", JSON.toJSONString(tableNodeTuple.item1));
            // convertToString returns null when displayType is not 1 or no text is found; the
            // result is serialized in either case.
            dataMap.put("displayTextNode", JSON.toJSONString(convertToString(moduleProperties, tableNodeTuple)));
        }
        return ModuleDataGeneralHelper.dataResultSuccess(dataMap);
    }


    /**
     * 生成表格结构
     *
     * @param moduleProperties
     * @param dataMap
     * @return
     */
    //headRows 表头行数
    private static Tuple<WordTableNode, Integer> createTableNode(JSONObject moduleProperties, Map<String, Object> dataMap) {

        // Counts the rows ahead of the data: 1 for the column header row, plus 1 more when a title
        // row is added.
        int headRows = 0;
        String tips = "";

        // 获取列表数据
        ArrayList array = (ArrayList) dataMap.get("list");

        // A missing list in the data map aborts with a localized empty-result error.
        if (array == null) {
            tips = ResManager.loadKDString("\u8ba1\u7b97\u7ed3\u679c\u6570\u636e\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u3002", "WebHtmlService_4", "epm-far-business", new Object[0]);
            throw new KDBizException(tips);
        }


        //表格宽
        double tableAllWidth = DisclosureJsonHelper.getValue(moduleProperties, "width", 15) * 558d;
        // The configured width, default 15, is multiplied by 558, so the default gives an absolute
        // width of 8370; a width of 0 or less switches the table and every cell to percentage
        // widths.
        WordConstants.WordWidthType tableWithType = WordConstants.WordWidthType.Absolute;

        if (tableAllWidth <= 0d) {
            tableWithType = WordConstants.WordWidthType.Percentage;
        }

        // 获取标题
        String title = getTitle(moduleProperties);

        //段落样式
        JSONObject textStyle = DisclosureJsonHelper.getJsonObject(moduleProperties, "table", "textStyle");
        // These center defaults only survive when textStyle is absent; with a textStyle, a missing
        // align value becomes an empty string, which makes setTextNode skip both styling and
        // alignment.
        String textAlign = "center";
        String numberAlign = "center";
        JSONObject font = null;

        if (textStyle != null) {
            numberAlign = DisclosureJsonHelper.getValue(textStyle, "align", "number", "");
            textAlign = DisclosureJsonHelper.getValue(textStyle, "align", "text", "");
            font = DisclosureJsonHelper.getJsonObject(textStyle, "font");
        }

        // 列数据
        List<TableCalCellData[]> tableList = getCellData(moduleProperties, array);
        // 列宽 统计columnVisible根据框选的列获取相应比例
        List<Double> colWidths = getColWidths(moduleProperties);

        // An empty cell list or an empty width list leaves nothing to lay out, so the same
        // localized error is thrown.
        if (tableList == null || tableList.size() == 0 || colWidths == null || colWidths.size() == 0) {
            tips = ResManager.loadKDString("\u8ba1\u7b97\u7ed3\u679c\u6570\u636e\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u3002", "WebHtmlService_4", "epm-far-business", new Object[0]);
            throw new KDBizException(tips);
        }

        if (tableList.size() > 0) {
            headRows += 1; // 表头
        }

        // The alignment setting may be stored as a string and falls back to 1 when it cannot be
        // converted.
        String alignment = DisclosureJsonHelper.getValue(moduleProperties, "alignment", "1"); // 可能为字符串 需要转换成int
        WordTableNode tableNode = new WordTableNode();
        tableNode.setAlignment(TypeUtils.convertValueToInt(alignment, 1));

        // In percentage mode 1 means the full width; in absolute mode the computed table width is
        // used.
        if (tableWithType == WordConstants.WordWidthType.Percentage) {
            tableNode.setWidth(1d);
            tableNode.setWidthType(WordConstants.WordWidthType.Percentage.getType());
        } else {
            tableNode.setWidth(1d * tableAllWidth);
            tableNode.setWidthType(WordConstants.WordWidthType.Absolute.getType());
        }
        //设置表格标签ID
        tableNode.setId(DisclosureJsonHelper.getValue(moduleProperties, "bookmark", "key", ""));

        // The title row is a single cell spanning all visible columns, so later rows keep their
        // grid; the span is only set when there is more than one column.
        if (StringUtils.isNotEmpty(title) && colWidths.size() > 0) {
            headRows += 1; // 表头
            //表标题行
            WordTableRowNode rowNode = new WordTableRowNode();
            // Added before any data row, so the title is the first row and is counted in headRows.
            tableNode.getChilds().add(rowNode);
            //只有一列
            WordTableCellNode cellNode = new WordTableCellNode();
            if (tableWithType == WordConstants.WordWidthType.Percentage) {
                cellNode.setWidth(1d);
                cellNode.setWidthType(WordConstants.WordWidthType.Percentage.getType());
            } else {
                cellNode.setWidth(1d * tableAllWidth);
                cellNode.setWidthType(WordConstants.WordWidthType.Absolute.getType());
            }
            if (colWidths.size() > 1) {
                cellNode.setColumnSpan(colWidths.size());
            }
            rowNode.getChilds().add(cellNode);

            WordParagraphNode paragraphNode = new WordParagraphNode();
            paragraphNode.setAlignment(ParagraphAlignment.CENTER); // 标题默认都居中
            cellNode.getChilds().add(paragraphNode);
            WordTextNode textNode = new WordTextNode();
            textNode.setContent(title);
            //标题设置字体大小及样式
            setTextNode(paragraphNode, textNode, font, textAlign);
            paragraphNode.getChilds().add(textNode);
        }


        //数据内容渲染
        for (TableCalCellData[] cells : tableList) {
            if (cells == null) {
                continue;
            }
            WordTableRowNode rowNode = new WordTableRowNode();
            for (int j = 0; j < cells.length; j++) {
                //字段名,描述,空
                WordTableCellNode cellNode = new WordTableCellNode();
                if (tableWithType == WordConstants.WordWidthType.Percentage) {
                    cellNode.setWidth(colWidths.get(j));
                    cellNode.setWidthType(WordConstants.WordWidthType.Percentage.getType());
                } else {
                    // Each cell width is the column fraction of the table width, e.g. 0.25 of 8370
                    // gives 2092.5.
                    cellNode.setWidth(colWidths.get(j) * tableAllWidth);
                    cellNode.setWidthType(WordConstants.WordWidthType.Absolute.getType());
                }
                rowNode.getChilds().add(cellNode);

                WordParagraphNode paragraphNode = new WordParagraphNode();
                cellNode.getChilds().add(paragraphNode);
                WordTextNode textNode = new WordTextNode();
                //数值 靠右
                TableCalCellData tableCalCellData = cells[j];
                // Type 1 cells are right-aligned first. This stays in effect when setTextNode
                // returns early because no font or no number alignment is configured; otherwise
                // the configured number alignment replaces it.
                if (tableCalCellData.getType() == 1) {
                    textNode.setContent(tableCalCellData.getContent());
                    //数字设置右对齐
                    paragraphNode.setAlignment(ParagraphAlignment.RIGHT);
                    setTextNode(paragraphNode, textNode, font, numberAlign);
                } else {
                    textNode.setContent(tableCalCellData.getContent());
                    setTextNode(paragraphNode, textNode, font, textAlign);
                }
                paragraphNode.getChilds().add(textNode);
            }
            tableNode.getChilds().add(rowNode);
        }
        return new Tuple<>(tableNode, headRows);
    }

    /**
     * Applies font settings and paragraph alignment only when both a font object and a non-empty
     * alignment are given; otherwise the text and paragraph keep what they already have.
     */
    private static void setTextNode(WordParagraphNode paragraphNode, WordTextNode textNode, JSONObject font, String align) {
        if (textNode == null || font == null || StringUtils.isEmpty(align)) {
            return;
        }

        //字体大小
        double fontSize = DisclosureJsonHelper.getValue(font, "size", 12d);
        // Any weight, underline or style value other than "normal" (case ignored) turns that
        // effect on, so "bold" or "italic" enables it.
        boolean bold = !"normal".equalsIgnoreCase(DisclosureJsonHelper.getValue(font, "weight", "normal"));
        boolean underline = !"normal".equalsIgnoreCase(DisclosureJsonHelper.getValue(font, "underline", "normal"));
        boolean italic = !"normal".equalsIgnoreCase(DisclosureJsonHelper.getValue(font, "style", "normal"));
        String color = DisclosureJsonHelper.getValue(font, "color", "");

        textNode.setBold(bold);
        textNode.setUnderline(underline);
        textNode.setItalic(italic);
        // A size of 0 or less leaves the font size unset; an absent size defaults to 12.
        if (fontSize > 0) {
            textNode.setFontSize(fontSize);
        }
        if (StringUtils.isNotEmpty(color)) {
            textNode.setFontColor(color);
        }
        // paragraphNode may be null, as convertToString passes it, and then only text styling
        // applies; any align other than left or right, such as center, gives centered text.
        if (paragraphNode != null) {
            if ("left".equalsIgnoreCase(align)) {
                paragraphNode.setAlignment(ParagraphAlignment.LEFT);
            } else if ("right".equalsIgnoreCase(align)) {
                paragraphNode.setAlignment(ParagraphAlignment.RIGHT);
            } else {
                paragraphNode.setAlignment(ParagraphAlignment.CENTER);
            }
        }


    }

    /**
     * Returns the configured title name, or an empty string when title.visible is false; an empty
     * result means createTableNode adds no title row.
     */
    private static String getTitle(JSONObject moduleProperties) {
        boolean titleVisible = DisclosureJsonHelper.getValue(moduleProperties, "title", "visible", true);
        String titleName = DisclosureJsonHelper.getValue(moduleProperties, "title", "name", "");
        return titleVisible ? titleName : "";
    }

    /**
     * 普通文本或单元值
     *
     * @param moduleProperties
     * @param number
     * @return
     */
    private static String numberFormat(JSONObject moduleProperties, BigDecimal number) {
        // A null number yields an empty cell text.
        if (number == null) {
            return "";
        }

        JSONObject dataPattern = DisclosureJsonHelper.getJsonObject(moduleProperties, "dataFormat", "table");
        // Without a dataFormat.table setting the number is shown unformatted via
        // BigDecimal.toString.
        if (dataPattern == null) {
            return number.toString();
        }
        // 格式化数据
        BigDecimal newNumber = CalculateHelper.convertValueToDecimal(number.toString(), dataPattern);
        // The value is first converted by CalculateHelper according to the pattern settings and
        // then printed with the DecimalFormat pattern built from the same settings.
        DecimalFormat df = new DecimalFormat(CalculateHelper.getNumberFormatCode(dataPattern));
        // 设置保留位数
        return df.format(newNumber);

    }


    /**
     * 列宽 统计columnVisible根据框选的列获取相应比例
     *
     * @param moduleProperties
     * @return
     */
    private static List<Double> getColWidths(JSONObject moduleProperties) {
        // Returns one width fraction per visible column in configuration order; an empty list
        // makes createTableNode throw.
        List<Double> colWidths = new ArrayList<>(2);
        JSONArray tableProp = DisclosureJsonHelper.getJSONArray(moduleProperties, "table", "property");
        if (tableProp == null || tableProp.size() == 0) {
            return colWidths;
        }

        //columnVisible 列显示属性
        boolean is_column_width = DisclosureJsonHelper.getValue(moduleProperties, "table", "columnVisible", "column_width", true);
        // Configured widths are used only when columnVisible.column_width is true, its default.
        // Per-column show flags count only when columnVisible.show is true; otherwise every column
        // is visible.
        boolean is_show = DisclosureJsonHelper.getValue(moduleProperties, "table", "columnVisible", "show", false);

        for (Object columnObject : tableProp) {
            JSONObject column = (JSONObject) columnObject;
            // column_width is a percentage, so 25 becomes 0.25.
            Double width = TypeUtils.convertValueToDoule(column.get("column_width")) / 100d;
            boolean columnShow = TypeUtils.getMapValueBool(column, "show", true);
            if (!is_show) {
                columnShow = true; // 未显示列时全部显示
            }
            if (columnShow) {
                if (is_column_width) {
                    // A missing or non-positive width is stored as null and sized later from the
                    // width the fixed columns leave over.
                    if (width == null || width <= 0) { // 未设置则为空，后续平均分配
                        colWidths.add(null);
                    } else {
                        colWidths.add(width);
                    }
                } else {
                    colWidths.add(null);
                }
            }
        }

        if (colWidths.size() == 0) {
            return colWidths;
        }

        // sumVal totals the fixed fractions, and nullCount counts the columns still to be sized.
        long nullCount = 0;
        double sumVal = 0d;
        for (Double v : colWidths) {
            if (v == null) {
                nullCount++;
            } else {
                sumVal += v;
            }
        }

        // Open columns share what the fixed ones leave: a fixed 0.3 and two open columns give each
        // (1 - 0.3) / 2 = 0.35; if the fixed widths already exceed 1, open columns get 0.
        if (nullCount > 0) {
            List<Double> widths = new ArrayList<>(colWidths.size());
            Double w = (1d - sumVal) / (double) nullCount;
            if (w < 0d) {
                w = 0d;
            }
            for (Double v : colWidths) {
                if (v == null) {
                    widths.add(w);
                } else {
                    widths.add(v);
                }
            }
            colWidths = widths;
        } else {
            // When every column has a width, each is scaled in proportion so they sum to 1: 0.3
            // and 0.5 total 0.8, the remaining 0.2 is split by 0.375 and 0.625, giving 0.375 and
            // 0.625. A total above 1 shrinks them the same way, e.g. 0.6 and 0.6 become 0.5 and
            // 0.5.
            if (colWidths.size() > 0) { // 如果全部都有那么需要按照比例 增加宽度
                double all = 0d;
                for (Double v : colWidths) {
                    if (v != null) {
                        all += v;
                    }
                }

                if (all > 0d) {
                    List<Double> widths = new ArrayList<>(colWidths.size());
                    for (Double v : colWidths) {
                        if (v == null) {
                            widths.add(0d);
                        } else {
                            widths.add(v + (1d - sumVal) * (v / all));
                        }
                    }
                    colWidths = widths;
                }
            }
        }

        return colWidths;
    }


    /**
     * 获取数据域的数据
     *
     * @param moduleProperties
     * @param array
     * @return
     */
    private static List<TableCalCellData[]> getCellData(JSONObject moduleProperties, ArrayList array) {
        // Builds a header row followed by one row per non-null data map, each with a cell per
        // visible column; visibility follows the same show rules as getColWidths, so cell counts
        // match the widths.
        String tips = "";
        List<TableCalCellData[]> cellData = new LinkedList<>();
        JSONArray tableProp = DisclosureJsonHelper.getJSONArray(moduleProperties, "table", "property");

        // A table with no configured columns cannot be built, so a localized error is thrown.
        if (tableProp == null || tableProp.size() == 0) {
            tips = ResManager.loadKDString("\u8868\u683c\u7684\u5217\u6570\u636e\u672a\u8bbe\u7f6e\u3002", "WebHtmlService_5", "epm-far-business", new Object[0]);
            throw new KDBizException(tips);
        }
        //columnVisible 列显示属性
        boolean is_column_name = DisclosureJsonHelper.getValue(moduleProperties, "table", "columnVisible", "column_name", true);
        // Prefix and suffix are read from the column settings only when columnVisible.prefix or
        // columnVisible.suffix is true; both default to off.
        boolean is_prefix = DisclosureJsonHelper.getValue(moduleProperties, "table", "columnVisible", "prefix", false);
        boolean is_suffix = DisclosureJsonHelper.getValue(moduleProperties, "table", "columnVisible", "suffix", false);
        boolean is_show = DisclosureJsonHelper.getValue(moduleProperties, "table", "columnVisible", "show", false);
        //标题
        List<TableCalCellData> renameTitles = new ArrayList<>(tableProp.size());
        for (Object columnObject : tableProp) {
            Map column = (Map) columnObject;
            String column_name = TypeUtils.getMapValueString(column, "column_name");
            String column_default_name = TypeUtils.getMapValueString(column, "column_default_name"); //数据表达式
            String columnStr = TypeUtils.getMapValueString(column, "column");
            boolean columnShow = TypeUtils.getMapValueBool(column, "show", true);
            if (!is_show) {
                columnShow = true; // 未显示列时全部显示
            }
            if (columnShow) {
                // Header text priority: column_name when set and columnVisible.column_name is on,
                // then column_default_name, then the column key itself.
                if (StringUtils.isNotEmpty(column_name) && is_column_name) {
                    renameTitles.add(new TableCalCellData(column_name));
                } else {
                    if (StringUtils.isNotEmpty(column_default_name)) {
                        renameTitles.add(new TableCalCellData(column_default_name));
                    } else {
                        renameTitles.add(new TableCalCellData(columnStr)); // 优先级 别名 默认名 字段
                    }
                }
            }
        }
        //标题栏
        cellData.add(renameTitles.toArray(new TableCalCellData[renameTitles.size()]));

        // 每行数据
        for (Object rowItem : array) {
            // Rows are maps keyed by column name; a null row produces no table row.
            Map row = (Map) rowItem;
            if (row == null) {
                continue;
            }
            List<TableCalCellData> cellVals = new ArrayList<>(tableProp.size());
            for (Object columnObject : tableProp) {
                Map column = (Map) columnObject;
                String columnName = TypeUtils.getMapValueString(column, "column");
                boolean columnShow = TypeUtils.getMapValueBool(column, "show", true);
                String prefix = is_prefix ? TypeUtils.getMapValueString(column, "prefix") : "";
                String suffix = is_suffix ? TypeUtils.getMapValueString(column, "suffix") : "";
                if (!is_show) {
                    columnShow = true; // 未显示列时全部显示
                }
                if (columnShow) {
                    // A column key absent from the row gives an empty cell without prefix or
                    // suffix, while a present key with a null value gives empty text with prefix
                    // and suffix.
                    if (row.containsKey(columnName)) {
                        Object val = row.get(columnName);
                        // BigDecimal values keep both the number and its formatted text; other
                        // values become text through toString.
                        if (val instanceof BigDecimal) { // 数字进行格式化
                            BigDecimal varDecimal = (BigDecimal) val;
                            String cellValue = numberFormat(moduleProperties, varDecimal);
                            cellVals.add(new TableCalCellData(varDecimal, cellValue, prefix, suffix));
                        } else { // 普通文本
                            cellVals.add(new TableCalCellData(row.get(columnName) == null ? "" : row.get(columnName).toString(), prefix, suffix));
                        }
                    } else {
                        cellVals.add(new TableCalCellData(""));
                    }
                }
            }
            cellData.add(cellVals.toArray(new TableCalCellData[cellVals.size()]));
        }
        return cellData;
    }


    /**
     * 将表格转化成行纯文本 根据纯文本随意分隔
     *
     * @param moduleProperties
     * @param tableNodeTuple
     * @return
     */
    private static WordTextNode convertToString(JSONObject moduleProperties, Tuple<WordTableNode, Integer> tableNodeTuple) {
        // 根据类型决定显示位置
        String separator = DisclosureJsonHelper.getValue(moduleProperties, "table", "separator", "");
        // Flattening only happens for displayType 1; any other type leaves content empty, and null
        // is returned.
        int displayType = DisclosureJsonHelper.getValue(moduleProperties, "table", "displayType", 0);

        if (separator == null) {
            separator = "";
        }

        WordTableNode tableNode = tableNodeTuple.item1;
        int headRows = tableNodeTuple.item2;
        String content = "";
        // 分开的行数据
        List<String> allStrList = new ArrayList<>(1000);
        if (displayType == 1) {
            // Starts after the title and header rows counted in headRows, so only data rows are
            // flattened.
            for (int i = headRows; i < tableNode.getChilds().size(); i++) {
                //获取表中每行的数据
                WordTableRowNode rowNode = (WordTableRowNode) tableNode.getChilds().get(i);
                List<String> rowStrs = new ArrayList<>(rowNode.getChilds().size());
                if (rowNode == null) {
                    continue;
                }
                for (WordNode cellNodeItem : rowNode.getChilds()) {
                    WordTableCellNode cellNode = (WordTableCellNode) cellNodeItem;
                    if (cellNode == null) {
                        continue;
                    }
                    for (WordNode paragrapItem : cellNode.getChilds()) {
                        WordParagraphNode paragraphNode = (WordParagraphNode) paragrapItem;
                        if (paragraphNode == null) continue;
                        for (WordNode textItem : paragraphNode.getChilds()) {
                            WordTextNode textNode = (WordTextNode) textItem;
                            // Empty texts are dropped, so a row whose cells are all empty
                            // contributes nothing.
                            if (textNode != null && StringUtils.isNotEmpty(textNode.getContent())) {
                                rowStrs.add(textNode.getContent());
                            }
                        }
                    }
                }
                if (rowStrs.size() > 0) {
                    // Cell texts inside a row are joined with nothing between them, and rows with
                    // the separator: rows A,1 and B,2 with separator ; give A1;B2.
                    allStrList.add(String.join("", rowStrs.toArray(new String[0])));
                }
            }
            if (allStrList.size() > 0) {
                content = String.join(separator, allStrList.toArray(new String[0]));
            }
        }

        if (StringUtils.isEmpty(content)) {
            return null;
        }
        JSONObject textStyle = DisclosureJsonHelper.getJsonObject(moduleProperties, "table", "textStyle");
        JSONObject font = null;

        if (textStyle != null) {
            font = DisclosureJsonHelper.getJsonObject(textStyle, "font");
        }
        WordTextNode textNode = new WordTextNode();
        textNode.setContent(content);
        // No paragraph is passed, so only font settings apply; "left" is passed so the
        // empty-alignment check in setTextNode does not skip the styling.
        setTextNode(null, textNode, font, "left");
        return textNode;
    }


}
