/*
 * Finds Word field codes in a POI document and turns each into a FormularCTText that holds the
 * field's begin, instruction, separate and end runs plus the result runs between separate and end.
 * getFormulaList(document) scans body paragraphs and then the paragraphs of each top-level table
 * cell through getFormularCTText. The overload that takes module ids filters that list by
 * instruction text, and findFormula picks one entry from such a list. removeAndGetContentNode then
 * strips a found field down to one empty result run, where new content can be written.
 */
package kd.epm.far.business.fidm.word.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.word.poi.VarPoi;
import kd.epm.far.business.fidm.wpsplugin.dto.FormularCTText;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.impl.xb.xmlschema.SpaceAttribute;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.w3c.dom.Node;

/**
 * word 公式 助手类
 */
public class WordFormulaHelper {
    /**
     * word 文档内关联指定模块的公式
     * @param document
     * @param moduleIds 该word下关联的全部moduleIds
     * @return
     */
    public static List<FormularCTText> getFormulaList(XWPFDocument document, List<String> moduleIds) {
        // An empty list, never null, comes back when there is no document or no module id, so
        // callers can iterate without checks.
        List<FormularCTText> reuslt = new ArrayList<FormularCTText>(1000);
        if (document == null) {
            return reuslt;
        }
        if (moduleIds == null || moduleIds.size() == 0) {
            return reuslt;
        }
        List<FormularCTText> list = getFormulaList(document);
        if (list == null || list.size() == 0) {
            return reuslt;
        }

        reuslt = new ArrayList<FormularCTText>(list.size());
        for (FormularCTText formularCTText : list) {
            if (VarPoi.checkFormularString(formularCTText.getInstrText())) {
                // A field is kept when its instruction passes VarPoi.checkFormularString and
                // contains a non-empty id as a plain substring; e.g. ids ["m1"] keep an
                // instruction containing "m1" and also one containing "m10".
                String moduleId = moduleIds.stream().filter(x -> formularCTText.getInstrText().contains(x)).findAny().orElse(null);
                if (!StringUtils.isEmpty(moduleId)) {
                    reuslt.add(formularCTText);
                }
            }
        }
        return reuslt;
    }

    /**
     * Returns the first entry in list order whose instruction passes checkFormularString and
     * contains moduleId; returns null for a null or empty list, an empty id, or no match.
     */
    public static FormularCTText findFormula(List<FormularCTText> list, String moduleId) {
        if (list == null) {
            return null;
        }
        if (StringUtils.isEmpty(moduleId)) {
            return null;
        }
        if (list.size() == 0) {
            return null;
        }

        for (FormularCTText formularCTText : list) {
            if (VarPoi.checkFormularString(formularCTText.getInstrText())) {
                if (formularCTText.getInstrText().contains(moduleId)) {
                    return formularCTText;
                }
            }
        }
        return null;
    }

    /**
     * word 文档内全部公式
     * @param document
     * @return
     */
    public static List<FormularCTText> getFormulaList(XWPFDocument document) {
        List<FormularCTText> reuslt = new ArrayList<FormularCTText>(1000);
        if (document == null) {
            return reuslt;
        }
        // Body paragraphs are scanned before tables, so the result lists body fields first and
        // then cell fields, table by table, row by row and cell by cell.
        List<XWPFParagraph> paragraphList = document.getParagraphs();
        List<FormularCTText> r1 = getFormularCTText(paragraphList);

        if (r1.size() > 0) {
            reuslt.addAll(r1);
        }

        List<XWPFTable> tableList = document.getTables();
        for (XWPFTable xwpfTable : tableList) {
            List<XWPFTableRow> rows = xwpfTable.getRows();
            for (XWPFTableRow xwpfTableRow : rows) {
                List<XWPFTableCell> tableCells = xwpfTableRow.getTableCells();
                for (XWPFTableCell xwpfTableCell : tableCells) {
                    List<XWPFParagraph> cellParagraphs = xwpfTableCell.getParagraphs();
                    // Each cell is scanned as its own paragraph list, so a half-read field never
                    // carries from one cell into the next.
                    List<FormularCTText> r = getFormularCTText(cellParagraphs);
                    if (r.size() > 0) {
                        reuslt.addAll(r);
                    }
                }
            }
        }
        return reuslt;
    }

    /**
     * 这里获取公式
     *
     * @param xwpfParagraphs
     * @return
     */
    private static List<FormularCTText> getFormularCTText(List<XWPFParagraph> xwpfParagraphs) {
        // cur collects one field at a time and lives across paragraph boundaries within this list,
        // so a field split over several paragraphs is still assembled.
        List<FormularCTText> reuslt = new ArrayList<FormularCTText>(2);
        FormularCTText cur = new FormularCTText();

        for (XWPFParagraph xwpfParagraph : xwpfParagraphs) {
            List<XWPFRun> runs = xwpfParagraph.getRuns();
            for (XWPFRun run : runs) {
                Node runNode = run.getCTR().getDomNode();
                // Only plain w:r runs are considered; anything else is skipped without touching
                // cur.
                if (runNode == null || !runNode.getNodeName().equals("w:r")) {
                    continue;
                }
                if (run.getCTR() != null && run.getCTR().getFldCharArray().length > 0) {
                    // Only the first fldChar of a run is examined.
                    STFldCharType.Enum curCharType = run.getCTR().getFldCharArray(0).getFldCharType();
                    if (curCharType == STFldCharType.Enum.forString("begin")) {
                        // A begin always starts a fresh field and discards any incomplete one.
                        cur = new FormularCTText();
                        cur.setBegin(run);
                        cur.setPreserve(null);
                        cur.setSeparate(null);
                        cur.setContents(new ArrayList<XWPFRun>(10));
                        cur.setEnd(null);
                        continue;
                    } else if (curCharType == STFldCharType.Enum.forString("separate")) {
                        // Resetting contents here means runs seen before separate never count as
                        // field result.
                        cur.setSeparate(run);
                        cur.setContents(new ArrayList<XWPFRun>(10));
                        cur.setEnd(null);
                        continue;
                    } else if (curCharType == STFldCharType.Enum.forString("end")) {
                        cur.setEnd(run);
                        // A field is emitted only when all five parts are present and at least one
                        // result run was collected. Otherwise it is dropped, and cur keeps its
                        // parts until the next begin.
                        if (cur.getBegin() != null
                                && cur.getPreserve() != null
                                && cur.getSeparate() != null
                                && cur.getContents().size() > 0
                                && cur.getEnd() != null) {
                            reuslt.add(cur);
                            cur = new FormularCTText();
                        }

                        continue;
                    }
                }

                if (run.getCTR() != null && run.getCTR().getInstrTextArray().length > 0) {
                    CTText ctText = run.getCTR().getInstrTextArray(0);
                    SpaceAttribute.Space.Enum curSpace = ctText.getSpace();
                    String formularStr = ctText.getStringValue();
                    // Only instrText marked xml:space="preserve" counts as the instruction. It
                    // records the text and clears later parts, so begin, instruction, separate,
                    // result runs and end must arrive in that order.
                    if (curSpace == SpaceAttribute.Space.Enum.forString("preserve")) {
                        cur.setInstrText(formularStr);
                        cur.setPreserve(run);
                        cur.setSeparate(null);
                        cur.setContents(new ArrayList<XWPFRun>(10));
                        cur.setEnd(null);
                        continue;
                    }
                }

                // Result runs are collected only between separate and end, in a field that already
                // has begin and instruction.
                if (cur.getBegin() != null
                        && cur.getPreserve() != null
                        && cur.getSeparate() != null
                        && cur.getEnd() == null) {
                    cur.getContents().add(run);
                }
            }
        }
        return reuslt;
    }

    /**
     * 移除公式 保留内容
     *
     * @param formularCTText
     * @return
     */
    public static XWPFRun removeAndGetContentNode(FormularCTText formularCTText) {
        // The four marker runs are passed to removeRun even when there are no result runs; in that
        // case null is returned.
        WordNodeTextHelper.removeRun(formularCTText.getBegin());
        WordNodeTextHelper.removeRun(formularCTText.getPreserve());
        WordNodeTextHelper.removeRun(formularCTText.getSeparate());
        WordNodeTextHelper.removeRun(formularCTText.getEnd());
        if (formularCTText.getContents().size() > 0) {
            XWPFRun run = formularCTText.getContents().get(0);
            // The first result run is kept as the placeholder with its text at position 0 cleared.
            // The others are removed from last to first, e.g. three result runs leave only run 0.
            run.setText("", 0);
            for (int i = formularCTText.getContents().size() - 1; i > 0; i--) {
                WordNodeTextHelper.removeRun(formularCTText.getContents().get(i));
            }
            return run;
        }
        return null;
    }
}
