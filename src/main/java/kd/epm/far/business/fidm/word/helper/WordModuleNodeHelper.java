/*
 * Builds and consumes WordModuleNode entries that stand for charts and module blocks in a Word
 * document. creatCharts reads each drawing of a run, resolves its chart through WordChartsHelper
 * and records size, type and module id. toModuleWord writes a node's module properties back into a
 * run, and getWordModuleNodes picks module nodes out of a text node's children.
 */
package kd.epm.far.business.fidm.word.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.fidm.word.dto.WordModuleNode;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;
import kd.epm.far.business.fidm.word.poi.WordModuleUtils;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing;

/**
 * DM表、图 处理帮助类
 */
public class WordModuleNodeHelper {

    /**
     * Used by toModuleWord to record the failures it swallows.
     */
    private static WatchLogger logger =  BcmLogFactory.getWatchLogInstance(WordModuleNodeHelper.class);

    /**
     * 获取图表
     * @param run
     * @return
     */
    public static List<WordModuleNode> creatCharts(XWPFRun run) {
        List<WordModuleNode> charts = new ArrayList<WordModuleNode>(2);

        for (CTDrawing drawing : run.getCTR().getDrawingArray()) {
            double width = 0d;
            double height = 0d;

            // The inline form is tried first and the anchored form second; a drawing matching
            // neither is skipped.
            String rid = WordChartsHelper.getRidByDrawingInline(drawing);
            if (StringUtils.isNotEmpty(rid)) {
                // Extents are in EMUs, and Units.toPoints turns them into points, e.g. cx 5486400
                // gives 432 pt.
                width = Units.toPoints(drawing.getInlineArray(0).getExtent().getCx());
                height = Units.toPoints(drawing.getInlineArray(0).getExtent().getCy());
            } else {
                rid = WordChartsHelper.getRidByDrawingAnchor(drawing);
                if (StringUtils.isEmpty(rid)) {
                    continue;
                }
                width = Units.toPoints(drawing.getAnchorArray(0).getExtent().getCx());
                height = Units.toPoints(drawing.getAnchorArray(0).getExtent().getCy());
            }

            XWPFChart chart = WordChartsHelper.findChart(run, rid);
            // A relation id that resolves to no chart adds no entry, so the result can hold fewer
            // nodes than the run has drawings.
            if (chart != null) {
                ModuleEnum moduleEnum = WordChartsHelper.getModuleEnum(chart);
                String chartId = WordChartsHelper.getModuleIdFromChart(chart);
                WordModuleNode wordModuleNode = new WordModuleNode();
                wordModuleNode.setModuleProperties(null);
                wordModuleNode.setName("Chart" + rid);
                // Width is divided by 1.28 while height is kept as is, e.g. 432 pt becomes 337.5;
                // the name is built from the relation id.
                wordModuleNode.setWidth(width / 1.28);
                wordModuleNode.setHeight(height);
                wordModuleNode.setModuleType(moduleEnum == null ? null : moduleEnum.getType());
                wordModuleNode.setDataModeuleId(chartId);
                charts.add(wordModuleNode);
            }
        }
        return charts;
    }

    /**
     * DM 表还原为Word表代码
     *
     * @param run
     */
    public static void toModuleWord(WordModuleNode moduleNode, XWPFRun run) {
        try {
            // Nodes without module properties are left alone. Any exception from createModule is
            // logged and not rethrown, so the caller carries on with the run in whatever state
            // createModule left it.
            if (moduleNode.getModuleProperties() != null) {
                WordModuleUtils.createModule(run, moduleNode.getModuleProperties());
            }
        } catch (Exception ex) {
            logger.error("dm wordconvert fail",ex);
        }
    }

    /**
     * 获取文本节点下的模块节点
     *
     * @return
     */
    public static List<WordModuleNode> getWordModuleNodes(WordTextNode textNode) {
        List<WordModuleNode> wordModuleNodes = new ArrayList<WordModuleNode>(2);
        // Only direct children are inspected and their order is kept; module nodes nested deeper
        // are not collected.
        for (WordNode wordNode : textNode.getChilds()) {
            if (wordNode instanceof WordModuleNode) {
                wordModuleNodes.add((WordModuleNode) wordNode);
            }
        }
        return wordModuleNodes;
    }
}
