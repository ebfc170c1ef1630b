/*
 * Reads, writes and lists the text-bearing parts of an Apache POI Word document, accepting a table
 * cell, a paragraph or a run as an untyped Object. getText and setText branch on the runtime type,
 * children steps one level down (cell to paragraphs, paragraph to runs), and removeRun detaches a
 * run from its parent paragraph. Objects of any other type are ignored.
 */
package kd.epm.far.business.fidm.word.helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;

/**
 * 获取Word节点文字助手
 */
public class WordNodeTextHelper {


    /**
     * 获取文字
     *
     * @param node 节点
     * @return 文字
     */
    public static String getText(Object node) {
        String content = null;
        if (node instanceof XWPFTableCell) {
            XWPFTableCell cell = (XWPFTableCell) node;
            content = cell.getText();
        } else if (node instanceof XWPFParagraph) {
            XWPFParagraph paragraph = (XWPFParagraph) node;
            content = paragraph.getText();
        } else if (node instanceof XWPFRun) {
            XWPFRun run = (XWPFRun) node;
            // Only the run's first text element is read; text held in later elements of the same
            // run is not included.
            content = run.getText(0);
        }
        // Null for any unsupported type.
        return content;
    }

    /**
     * 设置文字
     *
     * @param node 节点
     * @param text 文字
     */
    public static void setText(Object node, String text) {
        if (node instanceof XWPFTableCell) {
            XWPFTableCell cell = (XWPFTableCell) node;
            cell.setText(text);
        } else if (node instanceof XWPFParagraph) {
            XWPFParagraph paragraph = (XWPFParagraph) node;
            // The first run is reused so the new text keeps that run's formatting; an empty
            // paragraph gets a fresh run.
            XWPFRun xwpfRun = paragraph.getRuns().size() == 0 ? paragraph.createRun() : paragraph.getRuns().get(0);
            xwpfRun.setText(text, 0);

            // Trailing runs are dropped from the end, keeping indices valid, so the paragraph
            // shows only the new text: runs "A","B","C" set to "X" leave one run "X".
            while (paragraph.getRuns().size() > 1) {
                paragraph.removeRun(paragraph.getRuns().size() - 1);
            }

        } else if (node instanceof XWPFRun) {
            XWPFRun run = (XWPFRun) node;
            run.setText(text, 0);
        }

    }


    /**
     * 获取子节点
     *
     * @param node 父节点
     * @return 子节点
     */
    public static List children(Object node) {
        // Returns POI's own lists for cells and paragraphs, so changes to them reach the document;
        // other types get an empty list.
        List list = new ArrayList<>(1);
        if (node instanceof XWPFTableCell) {
            XWPFTableCell cell = (XWPFTableCell) node;
            list = cell.getParagraphs();
        } else if (node instanceof XWPFParagraph) {
            XWPFParagraph paragraph = (XWPFParagraph) node;
            list = paragraph.getRuns();
        }
        return list;
    }

    /**
     * 移除Run
     */
    public static void removeRun(XWPFRun run) {
        if (run == null) {
            return;
        }

        if (run.getParagraph() == null) {
            return;
        }
        // The run's position is looked up in its paragraph; a run not found there gives -1 and
        // nothing is removed.
        int index = run.getParagraph().getRuns().indexOf(run);
        if (index >= 0) {
            run.getParagraph().removeRun(index);
        }
    }

}
