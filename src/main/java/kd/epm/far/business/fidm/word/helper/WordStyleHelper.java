/*
 * Adds heading, table-grid and list-numbering definitions to a POI XWPFDocument, so generated
 * paragraphs and tables can refer to them by id. initCustomStyle creates one paragraph heading
 * style per requested level, one bordered table style and a bullet numbering bound to num id 1. It
 * skips any of these that already exist, so repeated calls do not add duplicates.
 * addOrderListStyle adds a decimal abstract numbering when the id is free and returns a newly
 * added num id on each call. createAbstractNum builds the shared nine-level layout for both bullet
 * and decimal lists.
 */
package kd.epm.far.business.fidm.word.helper;

import java.math.BigInteger;

import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTAbstractNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STStyleType;

/**
 * Word样式帮助类：标题样式（样式id "2".."n+1" 对应标题1..n）、表格样式"t1"、列表编号（num 1 为无序列表）
 */
public class WordStyleHelper {
    //列表每级缩进（缇）
    private static final int LIST_INDENT = 420;
    //列表级数
    private static final int LIST_LEVELS = 9;

    /**
     * 初始化自定义样式
     *
     * @param doc    文档
     * @param levels 标题级数
     */
    public static void initCustomStyle(XWPFDocument doc, int levels) {
        // createStyles returns the existing styles part when the document already has one, so the
        // existence checks below see styles already in the file.
        XWPFStyles styles = doc.createStyles();
        for (int i = 1; i <= levels; i++) {
            // Ids are offset by one from the level: level 1 uses id "2" and level 3 uses id "4"; a
            // level whose id already exists is left as it is.
            String styleId = String.valueOf(i + 1);
            if (styles.styleExist(styleId)) {
                continue;
            }
            CTStyle ctStyle = CTStyle.Factory.newInstance();
            ctStyle.setStyleId(styleId);
            ctStyle.setType(STStyleType.PARAGRAPH);
            ctStyle.addNewName().setVal("heading " + i);
            ctStyle.addNewUiPriority().setVal(BigInteger.valueOf(9));
            ctStyle.addNewQFormat();
            CTPPrGeneral pPr = ctStyle.addNewPPr();
            pPr.addNewKeepNext();
            // The outline level is zero-based, so heading 1 gets 0 and heading 3 gets 2.
            pPr.addNewOutlineLvl().setVal(BigInteger.valueOf(i - 1));
            CTRPr rPr = ctStyle.addNewRPr();
            rPr.addNewB();
            // 字号（半磅）：一级22磅，逐级递减2磅
            rPr.addNewSz().setVal(BigInteger.valueOf(48 - i * 4));
            styles.addStyle(new XWPFStyle(ctStyle, styles));
        }
        // Style t1 gives all six table edges, outer and inside, the same single border through
        // setBorder.
        if (!styles.styleExist("t1")) {
            CTStyle ctStyle = CTStyle.Factory.newInstance();
            ctStyle.setStyleId("t1");
            ctStyle.setType(STStyleType.TABLE);
            ctStyle.addNewName().setVal("Table Grid");
            CTTblBorders borders = ctStyle.addNewTblPr().addNewTblBorders();
            setBorder(borders.addNewTop());
            setBorder(borders.addNewLeft());
            setBorder(borders.addNewBottom());
            setBorder(borders.addNewRight());
            setBorder(borders.addNewInsideH());
            setBorder(borders.addNewInsideV());
            styles.addStyle(new XWPFStyle(ctStyle, styles));
        }
        XWPFNumbering numbering = doc.createNumbering();
        // Num id 1 is kept for bullets. When it is missing, the first unused abstract id counting
        // up from 0 is taken, so no existing abstract definition is overwritten; with ids 0 and 1
        // taken, the bullet list uses 2 and num 1 points to it.
        if (numbering.getNum(BigInteger.ONE) == null) {
            BigInteger bulletId = BigInteger.ZERO;
            while (numbering.getAbstractNum(bulletId) != null) {
                bulletId = bulletId.add(BigInteger.ONE);
            }
            numbering.addAbstractNum(createAbstractNum(bulletId, false));
            numbering.addNum(bulletId, BigInteger.ONE);
        }
    }

    /**
     * 增加有序列表样式（首级编号格式"%1."）
     *
     * @param doc           文档
     * @param abstractNumId 抽象列表id
     * @return 新的列表编号id
     */
    public static BigInteger addOrderListStyle(XWPFDocument doc, BigInteger abstractNumId) {
        XWPFNumbering numbering = doc.createNumbering();
        // An abstract definition that already has this id is reused unchanged; a decimal one is
        // created only when the id is unused.
        if (numbering.getAbstractNum(abstractNumId) == null) {
            numbering.addAbstractNum(createAbstractNum(abstractNumId, true));
        }
        // Each call adds another num that refers to the same abstract definition and returns the
        // id POI assigned to it.
        return numbering.addNum(abstractNumId);
    }

    private static XWPFAbstractNum createAbstractNum(BigInteger abstractNumId, boolean ordered) {
        CTAbstractNum ctAbstractNum = CTAbstractNum.Factory.newInstance();
        ctAbstractNum.setAbstractNumId(abstractNumId);
        // Levels ilvl 0 to 8. An ordered level i shows "%" + (i+1) + ".", so level 0 reads "%1."
        // and level 1 reads "%2."; every bullet level shows the same bullet character.
        for (int i = 0; i < LIST_LEVELS; i++) {
            CTLvl lvl = ctAbstractNum.addNewLvl();
            lvl.setIlvl(BigInteger.valueOf(i));
            lvl.addNewStart().setVal(BigInteger.ONE);
            lvl.addNewNumFmt().setVal(ordered ? STNumberFormat.DECIMAL : STNumberFormat.BULLET);
            lvl.addNewLvlText().setVal(ordered ? "%" + (i + 1) + "." : "\u2022");
            lvl.addNewLvlJc().setVal(STJc.LEFT);
            // The left indent grows by 420 twips per level, with a 420 hanging indent: level 0
            // sits at 420, level 2 at 1260, and each number hangs back to the previous level's
            // indent.
            lvl.addNewPPr().addNewInd().setLeft(BigInteger.valueOf((long) LIST_INDENT * (i + 1)));
            lvl.getPPr().getInd().setHanging(BigInteger.valueOf(LIST_INDENT));
        }
        return new XWPFAbstractNum(ctAbstractNum);
    }

    /**
     * A single line of size 4, measured in eighths of a point in OOXML, with zero spacing and
     * automatic color.
     */
    private static void setBorder(CTBorder border) {
        border.setVal(STBorder.SINGLE);
        border.setSz(BigInteger.valueOf(4));
        border.setSpace(BigInteger.ZERO);
        border.setColor("auto");
    }
}
