/*
 * Refreshes expression results inside a Word document for the WPS plugin, in two passes.
 * getWordData reads the stored file and builds a node tree with WordConvert.
 * WordTableExpressionHelper.reset then calls refreshWord for each table, which writes changed
 * values into both the POI cells and the matching tree nodes. resetWordData walks the POI document
 * itself, replaces the text of any run, paragraph or cell whose text is a key of the expression
 * map, and uploads the result as a temp file. List-type results found in table cells are not
 * written in place: they are collected as FloatCellData and expanded afterward by
 * updateFloatTable, which may add columns and copy rows.
 */
package kd.epm.far.business.fidm.wpsplugin;

import com.deepoove.poi.xwpf.NiceXWPFDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.expression.base.ExpressionResultTypeEnum;
import kd.epm.far.business.common.expression.base.ExpressionUtils;
import kd.epm.far.business.common.expression.calculate.ds.ExpressionDSTextHelper;
import kd.epm.far.business.common.expression.dto.ExpressionResult;
import kd.epm.far.business.common.expression.dto.eval.ExpressionDSEval;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.design.dto.PreviewInput;
import kd.epm.far.business.fidm.word.WordConvert;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordParagraphNode;
import kd.epm.far.business.fidm.word.dto.WordRootNode;
import kd.epm.far.business.fidm.word.dto.WordTableCellNode;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;
import kd.epm.far.business.fidm.word.dto.expression.CellDataFill;
import kd.epm.far.business.fidm.word.helper.WordCopyHelper;
import kd.epm.far.business.fidm.word.helper.WordNodeTextHelper;
import kd.epm.far.business.fidm.word.helper.WordTableExpressionHelper;
import kd.epm.far.business.fidm.wpsplugin.dto.WpsPluginExpressionResetInput;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;

public class WpsPluginExpressionHelper {
    protected final static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WpsPluginExpressionHelper.class);
    /**
     * 1.解析Word中的数据，并刷新表格中的表达式结果
     */
    public static Tuple<WordRootNode, NiceXWPFDocument, String> getWordData(PreviewInput previewInput) {
        WordRootNode root = new WordRootNode(WordConstants.WordContentType.Content.getType());
        // A null input yields null instead of a tuple, so callers must check it before reading p1
        // or p2.
        if(previewInput==null) return null;
        NiceXWPFDocument document = null;

        try(InputStream in = DisclosureFileHelper.getFileInputStream(previewInput.getDocUrl(), previewInput.getDocUrlIsTempFile()))
        {
            WordConvert convert = new WordConvert();
            Tuple<List<WordRootNode>, NiceXWPFDocument, String> datafromWord = convert.getDatafromWord(in);
            // Only the first root of Content type is kept, and any other roots returned by the
            // converter are dropped; if none exists, the loop below throws and the error surfaces
            // as the generic parse-failure KDBizException.
            root = datafromWord.p1.stream().filter(m -> m.getContentType() == WordConstants.WordContentType.Content.getType())
                    .findFirst().orElse(null);
            document = datafromWord.p2;

            //刷新
            boolean wordChange = false;
            // Only top-level table nodes are refreshed; paragraph nodes in the tree are returned
            // as parsed.
            for(WordNode wordNode:root.getChilds()){
                if(wordNode instanceof  WordTableNode){

                    // reset hands each table's map of cell fills to refreshWord, which reports
                    // whether it rewrote anything.
                    WordTableExpressionHelper.IOperation operation=(m)->refreshWord(m);

                    boolean isChange= WordTableExpressionHelper.reset((WordTableNode)wordNode,operation);
                    if(isChange) wordChange=true;
                }
            }

        }catch (KDBizException kdBizException){
            // Business exceptions pass through unchanged so their messages reach the caller; any
            // other error is logged and replaced by a localized generic message.
            throw kdBizException;
        }
        catch(Exception ex){
            String message =  ResManager.loadKDString("解析Word中的数据失败，详情请查看日志。","WpsPluginExpressionHelper_0", "epm-far-business");
            logger.error(message,ex);
            throw new KDBizException(message);
        }

        // The third tuple element is always null here.
        return new Tuple(root,document,null);
    }
    /**
     * Writes each changed fill's data-source text into its POI cell and into the node tree,
     * collapsing both to one paragraph with one run so the cell holds exactly the new text;
     * returns true if at least one cell was rewritten.
     */
    private static boolean refreshWord(Map<String,CellDataFill> cellDataFillMap){
        boolean isChange = false;
        for(Map.Entry<String,CellDataFill> entry : cellDataFillMap.entrySet()){
            CellDataFill cellDataFill = entry.getValue();
            // Fills whose cell node does not carry a POI cell as its user flag cannot be written
            // back and are skipped.
            if(cellDataFill.isChange() && cellDataFill.getCell().getUserFlag() instanceof XWPFTableCell) {
                String newText = ExpressionDSTextHelper.getText(cellDataFill.getDs());
                XWPFTableCell cell = (XWPFTableCell) cellDataFill.getCell().getUserFlag();
                XWPFParagraph paragraph = cell.getParagraphs().size() > 0 ? cell.getParagraphs().get(0) : cell.addParagraph();
                XWPFRun run = paragraph.getRuns().size() > 0 ? paragraph.getRuns().get(0) : paragraph.createRun();
                // todo 保留格式
                run.setText(newText, 0);

                /**
                 * 删除多余的run
                 */
                for (int i = paragraph.getRuns().size() - 1; i > 0; i--) {
                    // Removing from the last index down to 1 keeps the indices of unvisited runs
                    // stable and leaves only run 0, which now holds newText.
                    WordNodeTextHelper.removeRun(paragraph.getRuns().get(i));
                }

                /**
                 * 删除多余的段落
                 */
                for (int i = cell.getParagraphs().size() - 1; i > 0; i--) {
                    // Extra paragraphs are removed the same way, leaving paragraph 0 as the only
                    // one.
                    cell.removeParagraph(i);
                }
                // The node tree is trimmed the same way so it mirrors the single paragraph and
                // single run now in the POI cell.
                WordTableCellNode cellNode = cellDataFill.getCell();
                WordParagraphNode paragraphNode = cellNode.getChilds().size() > 0 ? (WordParagraphNode) cellNode.getChilds().get(0) : new WordParagraphNode();
                WordTextNode textNode = paragraphNode.getChilds().size() > 0 ? (WordTextNode) paragraphNode.getChilds().get(0) : new WordTextNode();
                textNode.setContent(newText);

                //删除多余的textNode
                for (int i = paragraphNode.getChilds().size() - 1; i > 0; i--) {
                    paragraphNode.getChilds().remove(paragraphNode.getChilds().get(i));
                }

                //删除多余的段落
                for (int i = cellNode.getChilds().size() - 1; i > 0; i--) {
                    cellNode.getChilds().remove(cellNode.getChilds().get(i));
                }
                isChange = true;
            }
        }
        return isChange;
    }
    /**
     * 2.重置文档
     * @return url
     */
    public static String resetWordData(WpsPluginExpressionResetInput input) {

        // Nothing is written or uploaded without expressions to apply; null is returned in place
        // of a url.
        if(input==null || input.getExpressionMap()==null || input.getExpressionMap().isEmpty()) return null;
        try(ByteArrayOutputStream outputStream = new ByteArrayOutputStream()){
            // The input's document is edited in place and then serialized.
            NiceXWPFDocument newDoc = input.getWordDocumemnt();

            // Tables go first, so rows and columns added for list results exist before the file is
            // written; getParagraphs returns only body paragraphs, so text inside table cells is
            // handled by updateTable alone.
            for(XWPFTable table:newDoc.getTables()){
                updateTable(table,input.getExpressionMap());
            }
            //重置段落
            for(XWPFParagraph paragraph:newDoc.getParagraphs()){
                updateParagraph(paragraph,input.getExpressionMap());
            }

            newDoc.write(outputStream);
            byte[] outputStreamByte = outputStream.toByteArray();
            // 3.上传临时文件并返回url；
            final InputStream finalInputStream = new ByteArrayInputStream(outputStreamByte);
            // The serialized bytes are uploaded under the input's file name and url prefix, and
            // the returned url is the method's result.
            return  DisclosureFileHelper.uploadTempFile(finalInputStream, input.getFileName(),input.getUrlPrefix());
        }catch (KDBizException kdBizException){
            throw kdBizException;
        }
        catch(Exception ex){
            String message =  ResManager.loadKDString("重置文档中的表达式结果失败，详情请查看日志。","WpsPluginExpressionHelper_1", "epm-far-business");
            logger.error(message,ex);
            throw new KDBizException(message);        }

    }

    /**
     * Applies expressions inside one body paragraph; the context has no row or cell (null, with
     * index -1) and a fresh float list of its own.
     */
    private static void updateParagraph(XWPFParagraph paragraph,Map<String,ExpressionResult> expressionMap){
        FloatCellDataCommon common = new FloatCellDataCommon();
        common.row =null;
        common.rowIndex=-1;
        common.cell =null;
        common.cellIndex=-1;
        common.floatCellDataList =new ArrayList<>(10);
        common.expressionMap = expressionMap;

        boolean isParagraphValiad=false;

        // The whole paragraph text is looked up once; if it maps to a valid result, nested nodes
        // may only take results that are themselves valid (see updateNode).
        ExpressionResult parentResult =  expressionMap.get(paragraph.getText());
        if(parentResult!=null && parentResult.isValiad()) isParagraphValiad =true;
        updateNode(common, paragraph, isParagraphValiad);
    }

    /**
     * One float list is shared by every cell of the table, so all list results are expanded
     * together after the scan, in the row-then-column order in which they were found.
     */
    private static void updateTable(XWPFTable table,Map<String,ExpressionResult> expressionMap){
        List<FloatCellData> floatCellDataList =new ArrayList<>(10);

        for(int i=0;i<table.getRows().size();i++){
            XWPFTableRow row = table.getRows().get(i);
            for(int j=0;j<row.getTableCells().size();j++){
                if(row.getTableCells().size() > j)
                {
                    XWPFTableCell cell = row.getTableCells().get(j);
                    FloatCellDataCommon common = new FloatCellDataCommon();
                    // Each cell gets its own context carrying its position, which a list result
                    // copies into FloatCellData.
                    common.row =row;
                    common.rowIndex=i;
                    common.cell =cell;
                    common.cellIndex=j;
                    common.floatCellDataList =floatCellDataList;
                    common.expressionMap = expressionMap;
                    boolean isCellValiad=false;

                    ExpressionResult parentResult =  expressionMap.get(cell.getText());
                    if(parentResult!=null && parentResult.isValiad()) isCellValiad =true;
                    updateNode(common, cell, isCellValiad);
                }
            }
        }

        //更新浮动表
        updateFloatTable(table,floatCellDataList);
    }

    /**
     * Depth-first: children are tried first, and a node's own text is matched only when no
     * descendant matched, so the deepest node whose text equals a key wins and its ancestors are
     * left alone. A match is accepted when the result is valid, or when the enclosing cell or
     * paragraph text is not a valid expression. For example, inside a cell whose full text maps to
     * a valid result, a run whose key maps to an invalid result is not written, and the lookup
     * moves up to the paragraph and then the cell.
     */
    private static boolean updateNode(FloatCellDataCommon common,Object parent,boolean isCellValiad){
        boolean isSuccess=false;

        Map<String,ExpressionResult> expressionMap=common.expressionMap;
        for(Object node:WordNodeTextHelper.children(parent)){
            if(updateNode(common,node,isCellValiad))isSuccess = true;
        }

        if(!isSuccess){//子节点未匹配时，按当前节点的文本匹配表达式
            String content = WordNodeTextHelper.getText(parent);
            ExpressionResult expressionResult = expressionMap.get(content);

            if(expressionResult!=null &&( expressionResult.isValiad()||(!isCellValiad))) {
                // Results whose float data source has the List result type are deferred: the node
                // and its cell position are recorded for updateFloatTable instead of being
                // overwritten.
                ExpressionDSEval floatDs = ExpressionUtils.getFloatDs(expressionResult.getRoot());
                if(floatDs!=null && ExpressionResultTypeEnum.List.getType().equalsIgnoreCase(floatDs.getResultType())){
                    FloatCellData floatCellData = new FloatCellData();
                    floatCellData.row=common.row;
                    floatCellData.rowIndex=common.rowIndex;
                    floatCellData.cell=common.cell;
                    floatCellData.cellIndex=common.cellIndex;
                    floatCellData.run=parent;
                    floatCellData.expressionResult=expressionResult;
                    floatCellData.floatDs=floatDs;
                    common.floatCellDataList.add(floatCellData);
                }
                else{
                    // Any other result replaces the node's text with the result value.
                    WordNodeTextHelper.setText(parent,expressionResult.getResult());
                }
                // A deferred float also counts as a match, so ancestors are not matched again.
                isSuccess=true;
            }
        }

        return isSuccess;
    }

    /**
     * Expands each recorded list result into the table: the first data row fills the row that held
     * the expression, starting at its column, and each further data row becomes a copy of that row
     * inserted below it. Example: a float at rowIndex 2 and cellIndex 1 with 3 data rows of 2
     * values needs 3 columns; a 2-cell row gets one column added, the values go to cells 1 and 2,
     * copies land at indices 3 and 4, and curIncSumRow becomes 2.
     */
    private static void updateFloatTable(XWPFTable table,List<FloatCellData> floatCellDataList){
        int curIncSumRow=0;

        String tips ="";
        for(FloatCellData floatCell :floatCellDataList){
            List<Map<String, Object>> cellDatas = floatCell.floatDs.getListResult();

            int rowCount = cellDatas.size();
            // Required width is the key count of the first data row plus the starting column, e.g.
            // 2 keys at cellIndex 1 need 3 cells.
            int cloumnCount =cellDatas.size()>0?cellDatas.get(0).size():0;
            cloumnCount+=floatCell.cellIndex;

            //合并单元格不处理
            if(isMergeRow(floatCell.row,floatCell) || rowCount<=0 || cloumnCount<=0){
                continue;
            }

            //插入新列
            if(cloumnCount > floatCell.row.getTableCells().size()){
                // If any row's last cell spans columns, a tip replaces the expression and this
                // float is skipped without adding columns.
                if(isMergeColumn(table,floatCell)) continue;

                // Cells are appended to every row of the table, not only the float's row, so all
                // rows keep the same width.
                insertColumn(table,cloumnCount-floatCell.row.getTableCells().size());
            }


            setCell(floatCell.row,cellDatas.get(0),floatCell.cellIndex);

            if(rowCount>1){
                // pos adds the rows inserted for earlier floats to the index recorded during the
                // scan, since rowIndex was captured before any insertion.
                insertRows( table,floatCell.row, curIncSumRow+floatCell.rowIndex,cellDatas,floatCell.cellIndex);
                curIncSumRow+=(rowCount-1);

            }
        }
    }

    /**
     * Appends insertColumnCount cells to every row, each filled by WordCopyHelper.copyTableCell
     * from the row's last cell as it was before this call; every row must have at least one cell.
     */
    private static void insertColumn(XWPFTable table,int insertColumnCount){

        for(int i=0;i<table.getRows().size();i++){
            XWPFTableRow row = table.getRows().get(i);
            XWPFTableCell lastCell = row.getTableCells().get(row.getTableCells().size()-1);
            for(int inc=0;inc<insertColumnCount;inc++){
                XWPFTableCell newCell = row.createCell();
                WordCopyHelper.copyTableCell(lastCell,newCell);
            }
        }
    }

    /**
     * Reports a merge when any row's last cell has a grid span value, and in that case overwrites
     * the expression node's text with a '#'-prefixed localized tip.
     */
    private static boolean isMergeColumn(XWPFTable table,FloatCellData floatCell){
        boolean isMerge = false;
        for(int i=0;i<table.getRows().size();i++) {
            XWPFTableRow row = table.getRows().get(i);
            XWPFTableCell lastCell = row.getTableCells().get(row.getTableCells().size() - 1);
            if (lastCell.getCTTc() != null && lastCell.getCTTc().getTcPr() != null && lastCell.getCTTc().getTcPr().getGridSpan() != null
                    && lastCell.getCTTc().getTcPr().getGridSpan().getVal() != null) {
                isMerge = true;
                break;
            }
        }
        if(isMerge) {
            String tips =  ResManager.loadKDString("最后一列存在合并单元格，不支持浮动绑定公式扩充列。","ExpressionDSHelper_17", "epm-far-business");
            WordNodeTextHelper.setText(floatCell.run, "#" + tips);
        }

        return isMerge;
    }

    /**
     * Writes one data row into consecutive cells starting at cellIndex, taking values in the map's
     * iteration order; a negative cellIndex is clamped to 0, null values become empty strings, and
     * positions past the row's end are skipped because getCell returns null for them.
     */
    private static void  setCell(XWPFTableRow row,Map<String, Object> cellData,int cellIndex){
        if(cellIndex<0) cellIndex=0;
        int cloumnCount = cellData.size();

        if(cloumnCount==0) return;
        List<String> runData =new ArrayList<>(cellData.size());

        for(Map.Entry<String, Object> item : cellData.entrySet()){
            runData.add(item.getValue()==null?"":item.getValue().toString());
        }

        for(int j=cellIndex;j<cloumnCount+cellIndex;j++){
            XWPFTableCell cell = row.getCell(j);
            if(cell!=null){
                String val = runData.get(j-cellIndex)==null?"":runData.get(j - cellIndex);
                XWPFParagraph paragraph = cell.getParagraphs().size() > 0 ? cell.getParagraphs().get(0) : cell.addParagraph();
                XWPFRun run = paragraph.getRuns().size() > 0 ? paragraph.getRuns().get(0) : paragraph.createRun();
                run.setText(val, 0);
                //删除多余的run
                for(int i=paragraph.getRuns().size()-1;i>0 ;i--){
                    // As in refreshWord, each written cell ends with one paragraph and one run
                    // holding the value.
                    WordNodeTextHelper.removeRun(paragraph.getRuns().get(i));
                }
                //删除多余的段落
                for(int i= cell.getParagraphs().size() -1;i>0;i--){
                    cell.removeParagraph(i);
                }
            }
        }
    }
    //根据数据行数插入行
    private static void insertRows(XWPFTable table,XWPFTableRow sourceRow,int pos,List<Map<String, Object>> cellDatas,int cellIndex){
        // Makes one copy per data row after the first. Each copy clones the source row's XML,
        // keeping its cells and properties, gets its values from setCell before it is added, and
        // lands at pos+i+1, so the data order is preserved below the source row.
        int insertRowCount = cellDatas.size()-1;
        // 指定目标(source)行需要复制几行
        for (int i = 0; i < insertRowCount; i++) {
            XmlObject copy = sourceRow.getCtRow().copy();
            XWPFTableRow newCopyRow = new XWPFTableRow((CTRow) copy, table);
            // 将新行对象追加到table对象中
            setCell(newCopyRow,cellDatas.get(i+1),cellIndex);
            table.addRow(newCopyRow,pos+i+1);

        }
    }
    /**
     * A row counts as merged if any cell has a horizontal span value or any vertical merge
     * element; in that case a '#' tip is written into the expression node instead of expanding the
     * row.
     */
    private static boolean isMergeRow(XWPFTableRow sourceRow,FloatCellData floatCell){
        boolean isMerge = false;
        for(XWPFTableCell cell:sourceRow.getTableCells() ){
            if(cell.getCTTc()!=null &&cell.getCTTc().getTcPr()!=null &&cell.getCTTc().getTcPr().getGridSpan()!=null
                    && cell.getCTTc().getTcPr().getGridSpan().getVal()!=null){
                isMerge =true;
                break;
            }

            if(cell.getCTTc()!=null &&cell.getCTTc().getTcPr()!=null && cell.getCTTc().getTcPr().getVMerge()!=null ){
                isMerge =true;
                break;
            }
        }
        if(isMerge) {
            String tips =  ResManager.loadKDString("当前行存在合并单元格，不支持浮动绑定公式。","ExpressionDSHelper_16", "epm-far-business");
            WordNodeTextHelper.setText(floatCell.run, "#" + tips);
        }
        return isMerge;
    }

    /**
     * Context passed down updateNode's recursion: the enclosing row and cell with their indices
     * (null and -1 for body paragraphs), the list collecting list-type results, and the expression
     * map keyed by node text.
     */
    private static class FloatCellDataCommon{
        public XWPFTableRow row;
        public int rowIndex;
        public XWPFTableCell cell;
        public int cellIndex;
        public List<FloatCellData> floatCellDataList;
        public Map<String,ExpressionResult> expressionMap;
    }

    /**
     * One deferred list result: its position as recorded before any rows were inserted, the node
     * whose text matched (which receives any error tip), and the float data source whose list
     * result supplies the rows and columns.
     */
    private static class FloatCellData{
        public XWPFTableRow row;
        public int rowIndex;
        public XWPFTableCell cell;
        public int cellIndex;
        public Object run;
        public ExpressionResult expressionResult;
        public ExpressionDSEval floatDs;
    }
}
