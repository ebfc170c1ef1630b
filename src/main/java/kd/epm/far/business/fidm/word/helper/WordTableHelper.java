/*
 * Converts table settings in both directions between POI's XWPF and CT XML objects and the
 * WordTableNode and WordTableCellNode objects. The create and get methods read alignment, a
 * bookmark, cell margins and borders from a document table, and the to methods write margins, left
 * indent and cell borders back. When a border is read, each side prefers the cell's own tcBorders
 * over the row-level CTTblBorders passed in. The OOXML style and size are then mapped to a type,
 * hex colour and point width. Writing maps the type back to an STBorder value and the width back
 * to eighths of a point. The methods are static and keep no state of their own, working only on
 * the node or XML element passed in.
 */
package kd.epm.far.business.fidm.word.helper;

import java.math.BigInteger;
import java.util.Locale;

import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordParagraphNode;
import kd.epm.far.business.fidm.word.dto.WordTableCellBorder;
import kd.epm.far.business.fidm.word.dto.WordTableCellBorders;
import kd.epm.far.business.fidm.word.dto.WordTableCellMargin;
import kd.epm.far.business.fidm.word.dto.WordTableCellMargins;
import kd.epm.far.business.fidm.word.dto.WordTableCellNode;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.poi.PoiHelper;

import org.apache.poi.xwpf.usermodel.TableRowAlign;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblCellMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

/**
 * Static helpers only; nothing is stored between calls.
 */
public class WordTableHelper {

    /**
     * get table alignment: 1 left (also when unset), 2 center, 3 otherwise
     * @param table
     * @return
     */
    public static int getTableAlignment(XWPFTable table) {
        int aligment = 1;
        if (table.getTableAlignment() == null) {
            return aligment;
        }

        if (table.getTableAlignment() == TableRowAlign.CENTER) {
            aligment = 2;
        } else if (table.getTableAlignment() == TableRowAlign.LEFT) {
            aligment = 1;
        } else {
            aligment = 3;
        }
        return aligment;
    }

    /**
     * get table bookmark
     * @param table
     * @return
     */
    public static String getTableBookmark(XWPFTable table) {
        // Each clause guards the lookup after it. A table with no rows, an empty first row, a
        // first cell with no paragraphs or a paragraph without a CTP returns null instead of
        // throwing.
        if (table != null
                && table.getRows().size() > 0
                && table.getRows().get(0).getTableCells().size() > 0
                && table.getRows().get(0).getCell(0).getParagraphs().size() > 0
                && table.getRows().get(0).getCell(0).getParagraphs().get(0).getCTP() != null) {

            CTP ctp = table.getRows().get(0).getCell(0).getParagraphs().get(0).getCTP();
            // Only the first bookmark start of that first paragraph is looked at. Later bookmarks
            // in the same paragraph, or bookmarks elsewhere in the table, are not considered.
            if (ctp.getBookmarkStartArray().length > 0) {
                CTBookmark bookmark = ctp.getBookmarkStartArray(0);
                if (bookmark != null && StringUtils.isNotEmpty(bookmark.getName())) {
                    String name = bookmark.getName();
                    // The name is handed to PoiHelper.removeBookMark for this paragraph before it
                    // is returned, so callers get that call's effect on the table as well as the
                    // name, not a plain getter.
                    PoiHelper.removeBookMark(ctp, new String[] {name});
                    return name;
                }
            }
        }
        return null;
    }

    /**
     * read table cell margins into the table node
     * @param tableNode
     * @param table
     */
    public static void createTableMargin(WordTableNode tableNode, XWPFTable table) {
        // A table without tblCellMar leaves the node's margins as they were instead of setting an
        // empty margins object.
        CTTblCellMar ctTblCellMar = table.getCTTbl().getTblPr().getTblCellMar();
        if (ctTblCellMar == null) {
            return;
        }
        WordTableCellMargins wordTableCellMargins = new WordTableCellMargins();
        // Each side is copied only when its width type is dxa (twentieths of a point) and a width
        // is present. A side given in another unit, such as pct or auto, stays null in the result.
        // For example, a left margin of dxa 108 becomes width 108.0, while a pct right margin is
        // dropped.
        if (ctTblCellMar.getLeft() != null
                && ctTblCellMar.getLeft().getType() == STTblWidth.Enum.forString("dxa")
                && ctTblCellMar.getLeft().getW() != null) {

            WordTableCellMargin leftMargin = new WordTableCellMargin();
            leftMargin.setWidth(
                    TypeUtils.convertValueToDoule(ctTblCellMar.getLeft().getW().toString()));
            wordTableCellMargins.setLeft(leftMargin);
        }
        if (ctTblCellMar.getRight() != null
                && ctTblCellMar.getRight().getType() == STTblWidth.Enum.forString("dxa")
                && ctTblCellMar.getRight().getW() != null) {

            WordTableCellMargin rightMargin = new WordTableCellMargin();
            rightMargin.setWidth(
                    TypeUtils.convertValueToDoule(ctTblCellMar.getRight().getW().toString()));
            wordTableCellMargins.setRight(rightMargin);
        }
        if (ctTblCellMar.getTop() != null
                && ctTblCellMar.getTop().getType() == STTblWidth.Enum.forString("dxa")
                && ctTblCellMar.getTop().getW() != null) {
            WordTableCellMargin topMargin = new WordTableCellMargin();
            topMargin.setWidth(
                    TypeUtils.convertValueToDoule(ctTblCellMar.getTop().getW().toString()));
            wordTableCellMargins.setTop(topMargin);
        }
        if (ctTblCellMar.getBottom() != null
                && ctTblCellMar.getBottom().getType() == STTblWidth.Enum.forString("dxa")
                && ctTblCellMar.getBottom().getW() != null) {
            WordTableCellMargin bottomMargin = new WordTableCellMargin();
            bottomMargin.setWidth(
                    TypeUtils.convertValueToDoule(ctTblCellMar.getBottom().getW().toString()));
            wordTableCellMargins.setBottom(bottomMargin);
        }
        tableNode.setMargins(wordTableCellMargins);
    }

    /**
     * set table margin
     * @param tableNode
     * @param table
     */
    public static void toTableMargin(WordTableNode tableNode, XWPFTable table) {
        // Nothing is written when the node has no margins, so the table's existing cell margins
        // are kept in that case.
        if (table.getCTTbl() != null
                && table.getCTTbl().getTblPr() != null
                && tableNode.getMargins() != null) {
            // The existing tblCellMar is reused when present, and one is added only when absent,
            // so repeated calls do not stack elements.
            CTTblCellMar ctTblCellMar = table.getCTTbl().getTblPr().isSetTblCellMar() ?
                    table.getCTTbl().getTblPr().getTblCellMar()
                    : table.getCTTbl().getTblPr().addNewTblCellMar();

            // All four sides get fresh CTTblWidth elements on every call. A side missing from the
            // node is written as 0 rather than left out. The int cast truncates fractional widths,
            // so 108.9 becomes 108. Only w is set on these new elements.
            CTTblWidth leftTblWidth = CTTblWidth.Factory.newInstance();
            leftTblWidth.setW(BigInteger.valueOf((int) (tableNode.getMargins().getLeft() == null
                    ? 0 : tableNode.getMargins().getLeft().getWidth())));
            ctTblCellMar.setLeft(leftTblWidth);
            CTTblWidth rightTblWidth = CTTblWidth.Factory.newInstance();
            rightTblWidth.setW(BigInteger.valueOf((int) (tableNode.getMargins().getRight() == null
                    ? 0 : tableNode.getMargins().getRight().getWidth())));
            ctTblCellMar.setRight(rightTblWidth);
            CTTblWidth topTblWidth = CTTblWidth.Factory.newInstance();
            topTblWidth.setW(BigInteger.valueOf((int) (tableNode.getMargins().getTop() == null
                    ? 0 : tableNode.getMargins().getTop().getWidth())));
            ctTblCellMar.setTop(topTblWidth);
            CTTblWidth bottomTblWidth = CTTblWidth.Factory.newInstance();
            bottomTblWidth.setW(BigInteger.valueOf((int) (tableNode.getMargins().getBottom() == null
                    ? 0 : tableNode.getMargins().getBottom().getWidth())));
            ctTblCellMar.setBottom(bottomTblWidth);
        }
    }

    /**
     * setTblIndent
     * @param tableNode
     * @param table
     */
    public static void toTableLeftInd(WordTableNode tableNode, XWPFTable table) {
        if (table.getCTTbl() != null
                && table.getCTTbl().getTblPr() != null) {
            // Reuses or adds tblInd, then sets its type to dxa so the value is read as twentieths
            // of a point. getLeftInd is truncated to an int, so 360.5 gives 360.
            CTTblWidth tblWidth = table.getCTTbl().getTblPr().isSetTblInd() ?
                    table.getCTTbl().getTblPr().getTblInd()
                    : table.getCTTbl().getTblPr().addNewTblInd();
            tblWidth.setType(STTblWidth.Enum.forString("dxa"));
            tblWidth.setW(BigInteger.valueOf((int)tableNode.getLeftInd()));
        }
    }

    /**
     * createTableCellBorders
     * @param cell
     * @param rowBorders
     * @return
     */
    public static WordTableCellBorders createWordCellBorders(XWPFTableCell cell,
                                                             CTTblBorders rowBorders) {
        // For each side, the cell's own tcBorders entry wins, and the row-level border is used
        // only when the cell has none for that side.
        WordTableCellBorders borders = new WordTableCellBorders();

        CTTcBorders ctTcBorders = null;
        if (cell.getCTTc() != null
                && cell.getCTTc().getTcPr() != null) {
            ctTcBorders = cell.getCTTc().getTcPr().getTcBorders();
        }
        // Null is returned only when neither source exists. When either exists, a borders object
        // is returned even if every side ends up unset.
        if (ctTcBorders == null && rowBorders == null) {
            return null;
        }
        // Sides are resolved independently, so a cell can take its left from tcBorders and its top
        // from rowBorders. If WordTableCellBorders leaves a side null, that side is skipped by the
        // null check in createWordCellBordersSingle.
        createWordCellBordersSingle(
                ctTcBorders == null ? null:ctTcBorders.getLeft(),
                rowBorders == null ? null:rowBorders.getLeft(), borders.getLeft());
        createWordCellBordersSingle(
                ctTcBorders == null ? null:ctTcBorders.getRight(),
                rowBorders == null ? null:rowBorders.getRight(), borders.getRight());
        createWordCellBordersSingle(
                ctTcBorders == null ? null:ctTcBorders.getTop(),
                rowBorders == null ? null:rowBorders.getTop(), borders.getTop());
        createWordCellBordersSingle(
                ctTcBorders == null ? null:ctTcBorders.getBottom(),
                rowBorders == null ? null:rowBorders.getBottom(), borders.getBottom());

        return borders;
    }

    /**
     * createTableCellBordersSingle
     * @param ctTcBorder
     * @param rowBorder
     * @param border
     */
    public static void createWordCellBordersSingle(CTBorder ctTcBorder, CTBorder rowBorder,
                                                   WordTableCellBorder border) {
        // Returns without touching border when neither source has this side, so the border keeps
        // its existing values.
        if (border == null
                || (ctTcBorder == null && rowBorder == null)) {
            return;
        }
        if (ctTcBorder == null && rowBorder != null) {
            ctTcBorder = rowBorder;
        }
        // ColorStyleHelper converts the raw colour string. An empty result keeps the border's
        // existing colour instead of clearing it.
        Object colorObj = ctTcBorder.xgetColor().getStringValue();
        String color = ColorStyleHelper.getHexadecimalColor(colorObj);
        if (StringUtils.isNotEmpty(color)) {
            border.setColor(color);
        }

        BigInteger sz = ctTcBorder.getSz();
        if (sz != null) {
            // sz is in eighths of a point, so sz 12 gives width 1.5 and sz 4 gives width 0.5.
            border.setWidth(sz.doubleValue() / 8);
        }

        // Solid is the default, so any style not listed below, such as single, ends up Solid.
        WordConstants.WordBorderType borderType = WordConstants.WordBorderType.Solid;
        // Both none and nil mean no border and give type None. Any width already set from sz above
        // is still kept in that case.
        if (ctTcBorder.getVal() != STBorder.Enum.forString("none")
                && ctTcBorder.getVal() != STBorder.Enum.forString("nil")) {
            // This is a substring match on the lowercased value, tested in order, so a style
            // containing both "double" and "medium" is treated as double. Here sz 48 gives width 1
            // and anything below 48 gives a fractional width.
            if (ctTcBorder.getVal().toString().toLowerCase(Locale.ROOT).contains("double")) {
                borderType = WordConstants.WordBorderType.Solid;
                if (sz != null) {
                    border.setWidth(sz.doubleValue() / 48);
                }
            } else if (ctTcBorder.getVal().toString().toLowerCase(Locale.ROOT).contains("medium")) {
                borderType = WordConstants.WordBorderType.Solid;
                if (sz != null) {
                    // Medium styles divide by 24 instead of 8, so sz 24 gives width 1.0 where the
                    // general rule above would give 3.0.
                    border.setWidth(sz.doubleValue() / 24);
                }
            } else if (ctTcBorder.getVal().toString().toLowerCase(Locale.ROOT).contains("dashed")) {
                // Dashed and dotted keep the sz/8 width from above and change only the type.
                borderType = WordConstants.WordBorderType.Dashed;
            } else if (ctTcBorder.getVal().toString().toLowerCase(Locale.ROOT).contains("dotted")) {
                borderType = WordConstants.WordBorderType.Dotted;
            }
        } else {
            borderType = WordConstants.WordBorderType.None;
        }
        border.setType(borderType.getType());
    }

    /**
     * toTableCellBorders
     * @param cellNode
     * @param cell
     */
    public static void toTableCellBorders(WordTableCellNode cellNode, XWPFTableCell cell) {

        if (cellNode.getBorders() == null || cell.getCTTc() == null) {
            // 边框定义为空，用默认即可
            return;
        }

        if (cellNode.getBorders().isDefault()) {
            // 边框为单纯的默认值
            return;
        }
        // tcPr and tcBorders are created only here, after the early returns. A cell whose borders
        // are absent or all default therefore never gains these elements.
        CTTcPr ctTcPr = cell.getCTTc().getTcPr();
        if (ctTcPr == null) {
            ctTcPr = cell.getCTTc().addNewTcPr();

        }
        CTTcBorders ctTcBorders = ctTcPr.getTcBorders();
        if (ctTcBorders == null) {
            ctTcBorders = ctTcPr.addNewTcBorders();
        }

        // Only sides that differ from the default are written. An existing side element is reused,
        // so any attributes this code does not set on it are kept.
        if (!cellNode.getBorders().getLeft().isDefault()) {
            toTableCellBorderSingle(cellNode.getBorders().getLeft(),
                    ctTcBorders.isSetLeft() ? ctTcBorders.getLeft() : ctTcBorders.addNewLeft());
        }
        if (!cellNode.getBorders().getRight().isDefault()) {
            toTableCellBorderSingle(cellNode.getBorders().getRight(),
                    ctTcBorders.isSetRight() ? ctTcBorders.getRight() : ctTcBorders.addNewRight());
        }
        if (!cellNode.getBorders().getTop().isDefault()) {
            toTableCellBorderSingle(cellNode.getBorders().getTop(),
                    ctTcBorders.isSetTop() ? ctTcBorders.getTop() : ctTcBorders.addNewTop());
        }
        if (!cellNode.getBorders().getBottom().isDefault()) {
            toTableCellBorderSingle(cellNode.getBorders().getBottom(),
                    ctTcBorders.isSetBottom() ? ctTcBorders.getBottom() : ctTcBorders.addNewBottom());
        }
    }

    /**
     * toTableCellBorderSingle
     * @param border
     * @param ctBorder
     */
    public static void toTableCellBorderSingle(WordTableCellBorder border, CTBorder ctBorder) {
        if (border == null || ctBorder == null) {
            return;
        }
        // Types not matched below, including Solid, fall back to single. Medium is written as
        // single too, with its difference carried only by sz.
        STBorder.Enum borderType = STBorder.Enum.forString("single");
        if (border.getType() == WordConstants.WordBorderType.None.getType()) {
            borderType = STBorder.Enum.forString("none");
        } else if (border.getType() == WordConstants.WordBorderType.Medium.getType()) {
            borderType = STBorder.Enum.forString("single");
        } else if (border.getType() == WordConstants.WordBorderType.Dotted.getType()) {
            borderType = STBorder.Enum.forString("dotted");
        } else if (border.getType() == WordConstants.WordBorderType.Dashed.getType()) {
            borderType = STBorder.Enum.forString("dashed");
        }

        ctBorder.setVal(borderType);
        try {
            // The # prefix is stripped, so #FF0000 becomes FF0000. The width is multiplied by 8
            // and truncated, so 0.5 gives sz 4 and 1.3 gives 10.
            ctBorder.setColor(border.getColor().replace("#", ""));
            // 边框宽度按八分之一磅写入
            ctBorder.setSz(BigInteger.valueOf((int)(border.getWidth() * 8)));
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * getATableCellString
     * @param tableCellNode
     * @return
     */
    public static String getCellString(WordTableCellNode tableCellNode) {
        // A null cell yields an empty string rather than null.
        if (tableCellNode == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // Paragraph texts are joined with no separator, so paragraphs a and b give ab. Children of
        // other node types, such as nested tables, add nothing.
        for (WordNode wordNode : tableCellNode.getChilds()) {
            if (wordNode instanceof WordParagraphNode) {
                sb.append(WordParagraphNodeHelper.getString((WordParagraphNode) wordNode));
            }
        }
        return sb.toString();
    }
}
