/*
 * Holds shared constants for Word generation: numeric scale factors, lists of colour and
 * length-unit names and font family names. Its enums pair node, content, border, alignment and
 * width kinds with integer codes, and one more enum carries localized text.
 */
package kd.epm.far.business.fidm.word.base;

import java.util.Arrays;
import java.util.List;

import kd.epm.far.common.common.LanguageHelper;
import kd.epm.far.common.common.enums.MultiLangEnumBridge;

public class WordConstants {
    public static final double ImageUnit = 1.28;
    public static final int TextIndentionHtmlUnit = 40;
    public static final double TableUnit = 15.5;
    public static final double TableHeightUnit = 15.5;
    public static final double TablePercentageUnit = 100;
    public static final double TableLeftIndUnit = 567;
    public static final double TableMarginUnit = 567 ;
    public static final double TableCellBorderUnit = 2 ;
    public static final double HtmlBodyWidth = 542;//html正文宽度

    public static final double WordBodyWidth = 15;
    public static final double  WordBodyWidthUnit =  36.14 ;

    public static final double ModuleWordUnit= 27.62;
    public static final double ModuleWordUnitEx = 35.3;
    public static final double TableModuleWordUnit= 558;
    public static final int WordLeftCharsUnit = 100;
    public static final int WordLeftUnit = 420;
    public static final double WordParagraphLineHeightUnit = 240;
    /**
     * The sixteen colour names of the WordprocessingML highlight type (its none value excluded),
     * spelled in camel case as in the markup.
     */
    public static final List<String> WordColors = Arrays.asList("black","blue","cyan","green","magenta","red","yellow","white","darkBlue","darkCyan","darkGreen","darkMagenta","darkRed","darkYellow","darkGray","lightGray");
    /**
     * CSS length unit suffixes, absolute and relative alike.
     */
    public static final List<String> HtmlLengths = Arrays.asList("px","em","pt","in","ex","pc","mm","cm","ch","rem","vw","vh","vmin","vmax");
    /**
     * Resolved by LanguageHelper at class initialisation, so each of these four values is fixed
     * for the life of the class.
     */
    public static final String YaheiFont = LanguageHelper.getChina(LanguageHelper.CNEnum.YaheiFont);
    public static final String SimsunFont = LanguageHelper.getChina(LanguageHelper.CNEnum.SimsunFont);
    public static final String FangsongFont = LanguageHelper.getChina(LanguageHelper.CNEnum.FangsongFont);
    public static final String SansFont = LanguageHelper.getChina(LanguageHelper.CNEnum.SansFont);
    /**
     * Western font family names kept as literal strings, unlike the localised ones above.
     */
    public static final String RomanFont = "Times New Roman";
    public static final String CourierFont = "Courier New";

    /**
     * Each constant carries an integer code from getType; codes follow declaration order except C,
     * which reuses 3, so Image and C share a code and the code alone cannot tell them apart.
     */
    public enum WordNodeType {
        Root(0),
        Paragraph(1),
        Text(2),
        Image(3),
        Table(4),
        TableRow(5),
        TableCell(6),
        PageBreak(7),
        Module(8),
        Toc(9),
        C(3);

        private int type = 0;

        WordNodeType(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }

    }

    /**
     * Codes 0, 1, 2 in declaration order, as with the other numeric enums here; the type field's 0
     * initialiser is always overwritten by the constructor.
     */
    public enum WordContentType {
        Content(0),
        Head(1),
        Foot(2);

        private int type = 0;

        WordContentType(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }

    }

    /**
     * Codes 0 to 4, equal to each constant's ordinal.
     */
    public enum WordBorderType {
        Solid(0),
        Medium(1),
        Dashed(2),
        Dotted(3),
        None(4);

        private int type = 0;

        WordBorderType(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }

    }

    public enum WordBorderAlignment {
        Left(0),
        Right(1),
        Top(2),
        Bottom(3);

        private int type = 0;

        WordBorderAlignment(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }

    }

    public enum WordWidthType {
        Absolute(0),
        Percentage(1);

        private int type = 0;

        WordWidthType(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }

    }

    /**
     * Unlike the numeric enums, this one wraps a MultiLangEnumBridge holding a default text and
     * resource key; getName asks the bridge for the text on every call instead of storing it.
     */
    public enum OtherLanguage {
        Toc(new MultiLangEnumBridge("目录", "WebHtmlServiceOtherLanguage_0", "fi-bcm-formplugin"));

        private MultiLangEnumBridge nameBridge;

        OtherLanguage(MultiLangEnumBridge nameBridge) {
            this.nameBridge = nameBridge;
        }

        public String getName() {
            return nameBridge.loadKDString();
        }
    }


}
