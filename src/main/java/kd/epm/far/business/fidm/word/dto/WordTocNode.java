/*
 * Serializable table-of-contents node for an h1–h3 heading, typed Toc. It holds the heading level,
 * the title text and the jsoup Element it came from.
 */
package kd.epm.far.business.fidm.word.dto;

import java.io.Serializable;

import org.jsoup.nodes.Element;

import kd.epm.far.business.fidm.word.base.WordConstants;

/**
 * 类描述：目录节点（HTML标题h1-h3）
 *
 */
public class WordTocNode extends WordNode implements Serializable {
    //标题级别
    protected int level;
    //标题
    protected String title;
    //对应的HTML元素（不参与序列化）
    protected transient Element element;

    public WordTocNode() {
        super();
        this.type = WordConstants.WordNodeType.Toc.getType();
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Element getElement() {
        return element;
    }

    /**
     * The element is transient, so it is null after deserialization and must be set again before
     * it is read.
     */
    public void setElement(Element element) {
        this.element = element;
    }
}
