/*
 * Maps Word paragraph nodes to jsoup elements and reads paragraph alignment back from HTML.
 * toParagraphHtml picks an h1–h6 or p tag and collects CSS into an ordered map: alignment,
 * colours, indent and line height. When the paragraph has a numbering id, it builds nested list
 * markup through toListHtml. It then renders Text children through HtmlTextHelper into the
 * innermost element. fromParagraphAlignment reverses only the alignment part and is used by the
 * table cell helper.
 */
package kd.epm.far.business.fidm.html.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.html.base.HtmlUtils;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordParagraphNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.jsoup.nodes.Element;

/**
 * @desc Html段落转Word段落
 */
public class HtmlParagraphHelper {

    /**
     *  Word段转HTML段落
     * @param paragraphNode
     * @param firstParent
     * @return
     */
    public static Element toParagraphHtml(WordParagraphNode paragraphNode,Element firstParent){
        // parent moves down as elements are built, while firstParent keeps the caller's container
        // for the body check at the end.
        Element parent=firstParent;
        String tag=toParagraphHtmlTag(paragraphNode);
        Element paragraphTag = new Element(tag);
        Map<String,String> styleData=toParagraphAlignment(paragraphNode);

        if(StringUtils.isNotEmpty(paragraphNode.getFontColor()))
            styleData.put("color", paragraphNode.getFontColor());
        if(StringUtils.isNotEmpty(paragraphNode.getHightlightColor()))
            styleData.put("background-color", paragraphNode.getHightlightColor());
        // The tag is attached before styling; the style attribute is written later, once every
        // style entry is collected.
        if(parent!=null)
            parent.appendChild(paragraphTag);
        parent=paragraphTag;
        // Numbered paragraphs get nested list markup with content in the innermost li, so their
        // indent comes from nesting rather than padding.
        if(StringUtils.isNotEmpty(paragraphNode.getNumIdStr()))
            parent=toListHtml(paragraphNode,parent);
        else{
            //设置左缩进，每个字符40px
            int leftChars=paragraphNode.getLeftChars();
            // Example: leftChars 3 gives padding-left 120px; createWordCellParagraph divides by 40
            // when reading it back.
            if(leftChars>0)
                styleData.put("padding-left",40*leftChars+"px");
        }
        // A line height of 1 is treated as the default and omitted, as are zero and negative
        // values.
        if(paragraphNode.getLineHegiht()>0&&paragraphNode.getLineHegiht()!=1)
            styleData.put("line-height",String.valueOf(paragraphNode.getLineHegiht()));
        if(styleData.size()>0)
            paragraphTag.attr("style", HtmlUtils.toStyle(styleData));
        // Only Text children are rendered and other node types are skipped. For lists, parent is
        // the innermost li.
        for(WordNode node:paragraphNode.getChilds()){
            if(node.getType()== WordConstants.WordNodeType.Text.getType()){
                HtmlTextHelper.toTextHtml((WordTextNode)node,parent);
            }
        }
        // At body level, a numbered paragraph returns its first child, the outermost list element,
        // instead of the wrapping tag. Everywhere else the paragraph tag itself is returned.
        if(firstParent!=null&&"body".equals(firstParent.tagName())
                &&StringUtils.isNotEmpty(paragraphNode.getNumIdStr())&&paragraphTag.children().size()>0){
            paragraphTag=(Element)paragraphTag.children().get(0);
        }
        return paragraphTag;
    }

    private static Element toListHtml(WordParagraphNode paragraphNode,Element parent){
        if(StringUtils.isNotEmpty(paragraphNode.getNumIdStr())){
            //按左缩进层级嵌套列表，最内层的li承载内容
            int left=paragraphNode.getLeft();
            String listTag="ul";
            String numStyle="";
            // An id starting with "ol" selects an ordered list; any other id gives ul.
            if(paragraphNode.getNumIdStr().startsWith("ol"))
                listTag="ol";
            // Outer levels add a list holding a li with no bullet, then continue inside that list,
            // not the li. For left 1 this gives ul > [li, ul > li], with the text in the last li.
            for(int i=0;i<left+1;i++){
                if(i==left){
                    Element ul=new Element(listTag);
                    if(StringUtils.isNotEmpty(numStyle))
                        ul.attr("style",numStyle);
                    Element li=new Element("li");
                    ul.appendChild(li);
                    parent.appendChild(ul);
                    parent=li;
                }
                else{
                    Element ul=new Element(listTag);
                    Element li=new Element("li");
                    li.attr("style","list-style-type: none;");
                    ul.appendChild(li);
                    parent.appendChild(ul);
                    parent=ul;
                }
            }
        }
        return parent;
    }

    /**
     * 段落对应HTML的标签
     * @param paragraphNode
     * @return
     */
    private static String toParagraphHtmlTag(WordParagraphNode paragraphNode){
        String tag="p";
        // Title style 1 to 6 gives h1 to h6, values above 6 clamp to h6, and 0 or less gives a
        // plain p.
        if(paragraphNode.getTitleStyle()>0){
            if(paragraphNode.getTitleStyle()>6) tag="h6";//最多支持6级
            else tag="h"+paragraphNode.getTitleStyle();
        }
        return tag;
    }

    /**
     * 段落对齐
     * @param paragraphNode
     * @return
     */
    private static Map<String,String> toParagraphAlignment(WordParagraphNode paragraphNode){
        Map<String,String> styleData=new LinkedHashMap<>(2);
        String alignmentStr="";
        ParagraphAlignment alignment=  paragraphNode.getAlignment();
        // LEFT and any other alignment leave the map empty, so no text-align is written.
        // DISTRIBUTE and BOTH both become justify.
        if(alignment== ParagraphAlignment.CENTER) alignmentStr="center";
        else if(alignment==ParagraphAlignment.RIGHT) alignmentStr="right";
        else if(alignment==ParagraphAlignment.DISTRIBUTE||alignment==ParagraphAlignment.BOTH)//分散对齐和两端对齐都按justify处理
            alignmentStr="justify";
        if(StringUtils.isNotEmpty(alignmentStr))
            styleData.put("text-align",alignmentStr);
        return styleData;
    }

    /**
     * 段落对齐
     * @param child
     * @return
     */
    public static ParagraphAlignment fromParagraphAlignment(Element child){
        // Reverse of toParagraphAlignment: a missing or unknown text-align gives LEFT, and justify
        // gives BOTH, so DISTRIBUTE does not survive a round trip.
        ParagraphAlignment paragraphAlignment=ParagraphAlignment.LEFT;
        //段落对齐
        Map<String, String> style= HtmlUtils.fromStyle(child.attr("style"));
        if(style.containsKey("text-align")){
            String alignmentStr=style.get("text-align");
            if("center".equals(alignmentStr)) paragraphAlignment=ParagraphAlignment.CENTER;
            else if("right".equals(alignmentStr)) paragraphAlignment=ParagraphAlignment.RIGHT;
            else if("justify".equals(alignmentStr)) paragraphAlignment=ParagraphAlignment.BOTH;
        }
        return paragraphAlignment;
    }
}
