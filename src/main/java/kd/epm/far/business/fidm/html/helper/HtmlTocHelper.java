/*
 * Rebuilds table-of-contents blocks inside rich-text HTML from the h1 to h3 headings of the same
 * body. refreshToc parses the HTML with Jsoup, picks the .mce-toc elements that carry an id or a
 * data-module-id, and hands each one to createToc. createToc asks createTocNode for the heading
 * list and writes a title plus nested ul/li links into the block. It also writes each node's id
 * onto its heading so the #id links resolve, and escapeHtml keeps ids and titles from breaking the
 * generated markup.
 */
package kd.epm.far.business.fidm.html.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordTocNode;
import kd.epm.far.common.common.util.GlobalIdUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlTocHelper {

    /**
     * Returns the input unchanged when it is empty or has no qualifying TOC block. Only when at
     * least one block is rebuilt does the output pass through convertToHtmlBody.
     */
    public static String refreshToc(String html){
    	if(StringUtils.isEmpty(html)){
    		return html;
    	}

		String newHtml = HtmlSpecilCharHelper.convertToHtmlTextByEmptyChar(html);

    	Document doc = Jsoup.parse(newHtml);
    	Element  body = doc.body();
    	Elements elements = body.select(".mce-toc");
		List<Element> tocList = new ArrayList<>(5);
    	for (Element element : elements) {
    		String moduleId = element.attr("data-module-id");
    		String bookmarkKey = element.attr("id");
    		// Blocks with neither an id nor a data-module-id are left as they are.
    		if(StringUtils.isEmpty(bookmarkKey) && StringUtils.isEmpty(moduleId)){
    			 continue;
    		}
    		tocList.add(element);
		}

    	if(tocList.size() == 0){

			return html;
    	}

		// Each block rescans the whole body. Ids written onto headings while the first block is
		// built are read back by createTocNode for later blocks, so no new ids are generated for
		// those headings.
		for (Element element : tocList) {
    		createToc(body,element);
		}

		return HtmlSpecilCharHelper.convertToHtmlBody(body.html());
    }

    public static void createToc(Element body, Element tocElement) {
		// Turns the block into a non-editable div and drops its style, type and value attributes,
		// whatever tag it had before.
		tocElement.tagName("div");
		tocElement.removeAttr("style");
		tocElement.removeAttr("type");
		tocElement.removeAttr("value");
		tocElement.attr("class","mce-toc");
        tocElement.attr("contenteditable", "false");
        tocElement.attr("data-mce-selected", "0");

		StringBuilder tocHtml = new StringBuilder();

		List<WordTocNode> tocNodes = createTocNode(body);
        // With no headings the block is emptied rather than left holding stale entries.
        if (tocNodes.size() == 0){

        	tocElement.html(tocHtml.toString());
        	return ;
		}

        tocHtml.append("<h2>");
        tocHtml.append(WordConstants.OtherLanguage.Toc.getName());
        tocHtml.append("</h2>");

        tocHtml.append("<ul>");

        // Nesting starts at the shallowest level present. For example, levels [2,3,2] start at 2,
        // so the first entry opens no extra ul.
        int prevLevel = Collections.min(tocNodes.stream().map(m -> m.getLevel()).collect(Collectors.toList()));
        Integer nextLevel =0;

        for (int i = 0; i < tocNodes.size(); i++){

			WordTocNode h = tocNodes.get(i);
			
			Element item = h.getElement();
			String id = h.getId();
			// Writing the id onto the heading is what makes the #id link target exist.
			item.attr("id",id);

        	if (i < tocNodes.size() - 1){

				nextLevel = tocNodes.get(i + 1).getLevel();
			}else{

				nextLevel = null;
			}

        	// Going deeper emits one "<ul><li>" per level stepped, so moving from 1 to 3 gives
        	// two. The previous entry's li was left open, so the sublist nests inside it.
        	if (prevLevel == h.getLevel())
			{
				tocHtml.append("<li>");
			}
			else {
        		for (int j = prevLevel; j < h.getLevel(); j++){

					tocHtml.append("<ul><li>");
				}

			}

        	tocHtml.append("<a href=\"#");
			tocHtml.append(escapeHtml(h.getId()));
			tocHtml.append("\">");
			tocHtml.append(escapeHtml(h.getTitle()));
			tocHtml.append("</a>");



			// Going shallower emits "</li></ul><li>" once per level stepped, which also opens the
			// li the next entry writes into. That next entry then takes the else branch above with
			// an empty loop and adds no li of its own.
			if (nextLevel != null && nextLevel != h.getLevel())
			{
				for (int j = h.getLevel(); j > nextLevel; j--)
				{
					tocHtml.append("</li></ul><li>");

				}


			}
			else {
				tocHtml.append("</li>");

				if (nextLevel == null) {
					tocHtml.append("</ul>");

				}
			}

			prevLevel = h.getLevel();

        }

		tocHtml.append("</ul>");

		// Stripping empty li and ul pairs removes leftovers from the open and close steps above.
		String last = tocHtml.toString()
				.replace("<li></li>","")
				.replace("<ul></ul>","");


		tocElement.html(last);

    }

	/**
	 * Escapes the five characters that could end an attribute value or start a tag. A null value
	 * becomes an empty string.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Collects the h1 to h3 headings of the body as TOC nodes. A null body gives an empty list.
	 */
	public static List<WordTocNode> createTocNode(Element body) {

		List<WordTocNode> tocNodes = new ArrayList<>(2);
		if (body == null) {
			return tocNodes;
		}
		// A maxLevel of 3 yields the selector h1,h2,h3.
		int maxLevel = 3;


		List<String> tagList = new ArrayList<>(2);
		for(int i = 0;i < maxLevel; i++){
			tagList.add("h" + String.valueOf(i + 1));
		}


		Elements elements = body.select(String.join(",",tagList));
		for(Element element : elements){
			WordTocNode tocNode = new WordTocNode();
			// Keeps an existing heading id and otherwise generates a global long id as text. A
			// heading without an id therefore gets a fresh number on every call until createToc
			// writes one back.
			tocNode.setId(StringUtils.isEmpty(element.attr("id")) ? String.valueOf(GlobalIdUtil.genGlobalLongId()):element.attr("id"));
			// The level comes from the tag digit, so h2 gives 2.
			tocNode.setLevel(Integer.parseInt(element.tagName().replace("h","").replace("H", "")));
			tocNode.setTitle(element.text());
			tocNode.setElement(element);
			// Skips an h2 whose text equals the TOC module name, ignoring case, and also any
			// heading with that text that already has an id. Headings with that title are kept out
			// of the entries.
			if(tocNode.getLevel() == 2 && ModuleEnum.TOC.getName().equalsIgnoreCase(tocNode.getTitle())){

				continue;
			}
			if(ModuleEnum.TOC.getName().equalsIgnoreCase(tocNode.getTitle())&& !StringUtils.isEmpty(element.attr("id"))){

				continue;
			}

			tocNodes.add(tocNode);

		}
		return tocNodes;
	}

}
