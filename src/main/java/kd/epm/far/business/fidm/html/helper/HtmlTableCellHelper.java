/*
 * Converts table cell formatting between Word cell nodes and CSS, and turns a cell's HTML content
 * into Word paragraph nodes. Margins and borders go from Word to CSS strings or maps.
 * createWordCellBorders reads per-side border-*-style, -color and -width entries back, falling
 * back to the border-style, border-color and border-width shorthands. createWordCellParagraphList
 * walks the cell's child nodes and merges runs of loose text into one paragraph. It wraps other
 * elements in p, then reads indent, alignment and line height and fills their text through
 * HtmlTextHelper.
 */
package kd.epm.far.business.fidm.html.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.html.base.HtmlUtils;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordParagraphNode;
import kd.epm.far.business.fidm.word.dto.WordTableCellBorder;
import kd.epm.far.business.fidm.word.dto.WordTableCellBorders;
import kd.epm.far.business.fidm.word.dto.WordTableCellMargins;
import kd.epm.far.business.fidm.word.dto.WordTableCellNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * @desc 表格cell转Word服务类
 */
public class HtmlTableCellHelper {

    //单元格外边距
    /**
     * CSS 规定的 4 中使用 length 的方式，都表示 top|right|bottom|left，像素
     * 一个 length 的值，应用于所有边框。
     * 两个 length 的值，第一个值应用于上边框和下边框，第二个值应用于左边框和右边框。
     * 三个 length 的值，第一个值应用于上边框，第二个值应用于左、右边框，第三个值应用于下边框。
     * 四个 length 的值，表示上边框 (top) 右边框 (right) 下边框 (bottom) 左边框 (left)。
     */
    private static final String Zero="0";

    /**
     * Returns null for missing or default margins. Otherwise it builds a top right bottom left
     * string in which each nonzero side width is scaled by 36.14/567 into px, e.g. 567 gives
     * 36.14px; a missing or zero side is written as 0.
     */
    public static String getCellMargin(WordTableCellMargins margins){
        if(margins==null||margins.isDefault()) return null;
        String[] marginData = new String[4];
        if (margins.getTop()!=null&&margins.getTop().getWidth() != 0)
            marginData[0] = margins.getTop().getWidth()  * 36.14 / 567.0 + "px";
        else marginData[0] = Zero;
        if (margins.getRight()!=null&&margins.getRight().getWidth() != 0) marginData[1] = margins.getRight().getWidth()  * 36.14 / 567.0 + "px";
        else marginData[1] = Zero;
        if (margins.getBottom()!=null&&margins.getBottom().getWidth() != 0) marginData[2] = margins.getBottom().getWidth()  * 36.14 / 567.0 + "px";
        else marginData[2] = Zero;
        if (margins.getLeft()!=null&&margins.getLeft().getWidth() != 0) marginData[3] = margins.getLeft().getWidth()  * 36.14 / 567.0 + "px";
        else marginData[3] = Zero;
        return String.join(" ", marginData);
    }

    /**
     * 若通过CSS样式来控制表格单元格的边框样式更改时，需要注意的，相对于 HTML 来讲 ，页面中的每个单元格都有四个单元边框组成，即上、下、左、右。 如果一个单元格的四个边有三个不一样，
     * 那么它的样相应地就是三种不同的表现样式。
     */
    public static Map<String,String> toTableCellBorderStyles(WordTableCellNode cellNode){
        // Returns an empty map for a null cell, missing borders or default borders. Otherwise
        // entries for left, right, top and bottom are merged in that order.
        Map<String,String> borderStyle=new LinkedHashMap<>(2);
        if(cellNode==null) return borderStyle;
        if(cellNode.getBorders()==null) return borderStyle;
        if(cellNode.getBorders().isDefault()) return borderStyle;
        borderStyle.putAll(toTableCellBorderStyle(cellNode.getBorders().getLeft(),"left"));
        borderStyle.putAll(toTableCellBorderStyle(cellNode.getBorders().getRight(),"right"));
        borderStyle.putAll(toTableCellBorderStyle(cellNode.getBorders().getTop(),"top"));
        borderStyle.putAll(toTableCellBorderStyle(cellNode.getBorders().getBottom(),"bottom"));
        return borderStyle;
    }

    private static Map<String,String> toTableCellBorderStyle(WordTableCellBorder border,String tag){
        Map<String,String> cellStyleData=new LinkedHashMap<>(2);
        // A default border adds nothing, so that side keeps the table's CSS.
        if(border.isDefault()) return cellStyleData;
        String style="solid";//solid dotted-点线 dashed-虚线
        // Unknown border types fall through to solid. none, dashed and dotted always produce a
        // style entry, while solid is written only alongside a colour or width.
        if(border.getType()== WordConstants.WordBorderType.None.getType())
            style="none";
        else if(border.getType()== WordConstants.WordBorderType.Dashed.getType())
            style="dashed";
        else if(border.getType()== WordConstants.WordBorderType.Dotted.getType())
            style="dotted";
        if(StringUtils.isNotEmpty(border.getColor()))
            cellStyleData.put("border-"+tag+"-color", border.getColor());
        //Word边框宽度按2倍换算为像素
        int witdh= (int)(border.getWidth()*2);
        // The int cast truncates: width 0.5 gives 1, which is not written, while 1.5 gives 3.
        if(witdh>1) cellStyleData.put("border-"+tag+"-width", witdh+"px;");
        //solid只在已有颜色或宽度时输出
        if("solid".equalsIgnoreCase(style)){
            if(cellStyleData.size()>0)
                cellStyleData.put("border-"+tag+"-style", style);
        }
        else
            cellStyleData.put("border-"+tag+"-style", style);
        return cellStyleData;
    }

    public static WordTableCellBorders createWordCellBorders(Map<String,String> cellStyleData){
        WordTableCellBorders borders=new WordTableCellBorders();
        if(cellStyleData==null||cellStyleData.size()==0)
            return borders;
        // Any key starting with border- counts, whether shorthand or per side. With none present,
        // the default borders are returned untouched.
        String firstKey=cellStyleData.keySet().stream().filter(m -> m.startsWith("border-")).findFirst().orElse(null);
        //有border属性
        if(StringUtils.isEmpty(firstKey)) return borders;
        // Each side is written into the border object the new WordTableCellBorders already holds,
        // so its getters must return non-null objects.
        createWordCellBordersSingle(cellStyleData, borders.getLeft(), "left");
        createWordCellBordersSingle(cellStyleData, borders.getRight(), "right");
        createWordCellBordersSingle(cellStyleData, borders.getTop(), "top");
        createWordCellBordersSingle(cellStyleData, borders.getBottom(), "bottom");
        return borders;
    }

    private static void createWordCellBordersSingle(Map<String,String> cellStyleData,WordTableCellBorder border,String tag){
        if(cellStyleData==null) return;
        // For style, colour and width, the per-side entry wins over the shorthand.
        String style=cellStyleData.get("border-"+tag+"-style");
        if(StringUtils.isEmpty(style)) style=cellStyleData.get("border-style");
        // none sets only the type; colour and width keep their existing values.
        if(!StringUtils.isEmpty(style)&&style.equalsIgnoreCase("none"))
            border.setType(WordConstants.WordBorderType.None.getType());
        else{
            //颜色
            String color=cellStyleData.get("border-"+tag+"-color");
            if(StringUtils.isEmpty(color)){
                color=cellStyleData.get("border-color");
                //上 右 下 左
                if(StringUtils.isNotEmpty(color)){
                    // Values are split on single spaces. With two or three values, CSS shorthand
                    // order applies: left and right take the second, bottom takes the third when
                    // three are given, and everything else takes the first. E.g. "red blue green"
                    // gives bottom green, left blue, top red. A single value is used whole.
                    String[] colors=color.split(" ");
                    if(colors.length>1&&colors.length<4){
                        if("left".equals(tag)||"right".equals(tag))
                            color=colors[1];
                        else if(colors.length==3&&"bottom".equals(tag))
                            color=colors[2];
                        else
                            color=colors[0];
                    }
                    else if(colors.length>=4){
                        // Four or more values are read as top, right, bottom, left, and any extras
                        // are ignored.
                        if("right".equals(tag))
                            color=colors[1];
                        else if("bottom".equals(tag))
                            color=colors[2];
                        else if("left".equals(tag))
                            color=colors[3];
                        else color=colors[0];
                    }
                }
            }
            if(StringUtils.isNotEmpty(color))
                border.setColor(color);

            String width=cellStyleData.get("border-"+tag+"-width");
            if(StringUtils.isEmpty(width))
                width=cellStyleData.get("border-width");
            // Halves the CSS length, reversing the doubling in toTableCellBorderStyle; e.g. 3px
            // gives 1.5. A missing width parses to 0.
            border.setWidth(HtmlFontHelper.convertHtmlLength(width)/2);


            // A missing or unrecognised style gives Solid.
            if("dashed".equalsIgnoreCase(style))
                border.setType(WordConstants.WordBorderType.Dashed.getType());
            else if("dotted".equalsIgnoreCase(style))
                border.setType(WordConstants.WordBorderType.Dotted.getType());
            else border.setType(WordConstants.WordBorderType.Solid.getType());
        }
    }

    /**
     * Builds one paragraph per element child and one per run of adjacent text nodes, in document
     * order. A textAlign of center or right overrides the element paragraphs' own alignment; other
     * values leave it as is.
     */
    public static List<WordParagraphNode> createWordCellParagraphList(Element cellElement, String textAlign, Map<String, JSONObject> itemPropertyList){
        //直接有文本但没有<p>标识 或 有标题<h></h>或段落<p></p>或图像<img>以及表格...
        List<WordParagraphNode> paragraphNodes=new ArrayList<>(cellElement.children().size());
        List<TextNode> textNodeList=new ArrayList<>(10);
        for(Node node:cellElement.childNodes()){
            if(node instanceof Element){
                // A pending text run is flushed first, so its paragraph comes before the element's
                // paragraph.
                if(textNodeList.size()>0){
                    WordParagraphNode paragraphNode=createWordCellParagraphByTextNode(textNodeList);
                    if(paragraphNode!=null) paragraphNodes.add(paragraphNode);
                    textNodeList=new ArrayList<>(10);
                }
                Element element=(Element)node;
                // Non-p elements such as headings or images are re-parsed as HTML inside a new p,
                // so every element goes through the same paragraph path.
                if(!"p".equals(element.tagName())){
                    Element parent=new Element("p");
                    parent.append(element.toString());
                    element=parent;
                }
                // createWordCellParagraph returns non-null for any non-null element, so every
                // element yields a paragraph even when it has no text.
                WordParagraphNode paragraphNode=createWordCellParagraph(element);
                if(paragraphNode!=null){
                    //单元格的居中、居右对齐覆盖段落对齐
                    if("center".equalsIgnoreCase(textAlign)) paragraphNode.setAlignment(ParagraphAlignment.CENTER);
                    else if("right".equalsIgnoreCase(textAlign)) paragraphNode.setAlignment(ParagraphAlignment.RIGHT);
                    // Text runs are added after the alignment is set; the null argument and
                    // itemPropertyList are passed through to HtmlTextHelper.
                    HtmlTextHelper.createTextNodeList(paragraphNode,element, null, itemPropertyList);
                    paragraphNodes.add(paragraphNode);
                }
            }
            else if(node instanceof TextNode)
                textNodeList.add((TextNode)node);
        }
        // Handles text that follows the last element.
        if(textNodeList.size()>0){
            WordParagraphNode paragraphNode=createWordCellParagraphByTextNode(textNodeList);
            if(paragraphNode!=null) paragraphNodes.add(paragraphNode);
        }
        return paragraphNodes;
    }

    private static WordParagraphNode createWordCellParagraphByTextNode(List<TextNode> textNodeList){
        WordParagraphNode paragraphNode=null;
        // Returns null when no nodes are given or their joined text is empty, so empty runs add no
        // paragraph. Otherwise a single text node carries the joined, space-normalised text.
        if(textNodeList.size()==0) return paragraphNode;
        StringBuilder sb=new StringBuilder();
        for(TextNode textNode:textNodeList){
            sb.append(textNode.text()==null?"":textNode.text());
        }
        if(sb.length()>0){
            paragraphNode=new WordParagraphNode();
            WordTextNode textNode=new WordTextNode();
            textNode.setContent(HtmlSpecilCharHelper.convertToWordNodeText(sb.toString()));
            paragraphNode.getChilds().add(textNode);
        }
        return paragraphNode;
    }

    private static WordParagraphNode createWordCellParagraph(Element p){
        if(p==null) return null;
        WordParagraphNode paragraphNode=new WordParagraphNode();
        //读取段落的缩进、对齐和行高样式
        Map<String, String> style=HtmlUtils.fromStyle(p.attr("style"));
        String leftStr=style.get("padding-left");
        if(StringUtils.isNotEmpty(leftStr)){
            //每40px为一个字符的缩进
            int leftChars=TypeUtils.convertValueToInt(HtmlFontHelper.removeHtmlLengthTag(leftStr))/40;
            if(leftChars>0) paragraphNode.setLeftChars(leftChars);
        }
        paragraphNode.setAlignment(HtmlParagraphHelper.fromParagraphAlignment(p));
        String lineHeightStr=style.get("line-height");
        if(StringUtils.isNotEmpty(lineHeightStr)){
            // The value is parsed without stripping units, and only a positive result is stored.
            double lineHeight=TypeUtils.convertValueToDoule(lineHeightStr);
            if(lineHeight>0)
                paragraphNode.setLineHegiht(lineHeight);
        }
        return paragraphNode;
    }
}
