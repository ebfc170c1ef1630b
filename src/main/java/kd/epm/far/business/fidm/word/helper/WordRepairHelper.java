/*
 * Walks a Word document and fills in missing vertical-alignment values on runs. The document-level
 * repair visits the default header, the default footer, every comment and then the main body; each
 * is handed to the list overload, which dispatches paragraphs to repairParagraph and tables to
 * repairTable, and both end in repairRun. Failures while walking comments are logged and do not
 * stop the body repair.
 */
package kd.epm.far.business.fidm.word.helper;

import com.deepoove.poi.xwpf.NiceXWPFDocument;

import java.util.List;

import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFComment;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;

/**
 * Word修复类
 */
public class WordRepairHelper {
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WordRepairHelper.class);

    /**
     * 修复
     *
     * @param newDoc 文档
     */
    public static void repair(NiceXWPFDocument newDoc) {
        if (newDoc == null) {
            return;
        }

        //页眉页脚修复
        if (newDoc.getHeaderFooterPolicy() != null) {
            XWPFHeader header = newDoc.getHeaderFooterPolicy().getDefaultHeader();
            if (header != null) {
                repair(header.getBodyElements());
            }

            XWPFFooter footer = newDoc.getHeaderFooterPolicy().getDefaultFooter();
            if (footer != null) {
                repair(footer.getBodyElements());
            }
        }
        //批注修复
        try {
            for (XWPFComment comment : newDoc.getComments()) {
                if (comment != null) {
                    repair(comment.getBodyElements());
                }
            }
        } catch (Exception ex) {
            logger.error("dm repair word fail", ex);
        }
        //正文修复
        repair(newDoc.getBodyElements());
    }


    /**
     * 修复
     *
     * @param bodyElements Word元素
     */
    public static void repair(List<IBodyElement> bodyElements) {
        if (bodyElements == null) {
            return;
        }

        // Only paragraphs and tables are handled; any other body element kind is skipped.
        for (IBodyElement bodyElement : bodyElements) {
            if (bodyElement instanceof XWPFParagraph) {
                repairParagraph((XWPFParagraph) bodyElement);
                continue;
            }
            if (bodyElement instanceof XWPFTable) {
                XWPFTable table = (XWPFTable) bodyElement;
                repairTable(table);
            }
        }
    }

    /**
     * 修复表格
     *
     * @param table 表格
     */
    public static void repairTable(XWPFTable table) {
        if (table == null) {
            return;
        }

        for (XWPFTableRow row : table.getRows()) {
            if (row == null) {
                continue;
            }
            for (XWPFTableCell cell : row.getTableCells()) {
                if (cell == null) {
                    continue;
                }
                // Only the cell's paragraphs are walked, so tables nested inside a cell are not
                // visited.
                for (XWPFParagraph paragraph : cell.getParagraphs()) {
                    repairParagraph(paragraph);
                }
            }
        }
    }

    /**
     * 修复段落
     *
     * @param xwpfParagraph 段落
     */
    public static void repairParagraph(XWPFParagraph xwpfParagraph) {
        if (xwpfParagraph == null) {
            return;
        }

        for (XWPFRun run : xwpfParagraph.getRuns()) {
            repairRun(run);
        }
    }

    /**
     * 修复块
     *
     * @param run 块
     */
    public static void repairRun(XWPFRun run) {
        if (run == null) {
            return;
        }
        // Runs without underlying XML or without run properties have nothing to repair.
        if (run.getCTR() == null) {
            return;
        }
        CTRPr ctrPr = run.getCTR().getRPr();
        if (ctrPr == null) {
            return;
        }

        // Each vertical-alignment entry lacking a value is set to "baseline"; entries already set,
        // such as superscript, are left unchanged.
        for (int i = 0; i < ctrPr.getVertAlignArray().length; i++) {
            if (ctrPr.getVertAlignArray(i).getVal() == null) {
                ctrPr.getVertAlignArray(i).setVal(STVerticalAlignRun.Enum.forString("baseline"));
            }
        }
    }


}
