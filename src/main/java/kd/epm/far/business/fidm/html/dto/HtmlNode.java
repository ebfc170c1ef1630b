/*
 * Holds an HTML fragment split into a body string plus optional head and foot strings, all
 * starting as empty strings. The setters turn null into an empty string, while the three-argument
 * constructor stores its arguments as given. clone makes a field-by-field copy through
 * Object.clone.
 */
package kd.epm.far.business.fidm.html.dto;

import java.io.Serializable;

/**
 * @desc Html节点
 */
public class HtmlNode implements Cloneable, Serializable {

    /**
     * html主体
     */
    protected String html = "";

    /**
     * html头部，可以没有
     */
    protected String headHtml = "";

    /**
     * html尾部，可以没有
     */
    protected String footHtml = "";

    public HtmlNode() {
    }

    /**
     * Stores the arguments unchanged, so unlike the setters a null argument stays null.
     */
    public HtmlNode(String html, String headHtml, String footHtml) {
        super();
        this.html = html;
        this.headHtml = headHtml;
        this.footHtml = footHtml;
    }

    public String getHtml() {
        return html;
    }
    public void setHtml(String html) {
        if(html==null) html="";
        this.html = html;
    }
    public String getHeadHtml() {
        return headHtml;
    }
    public void setHeadHtml(String headHtml) {
        if(headHtml==null) headHtml="";
        this.headHtml = headHtml;
    }
    public String getFootHtml() {
        return footHtml;
    }
    public void setFootHtml(String footHtml) {
        if(footHtml==null) footHtml="";
        this.footHtml = footHtml;
    }
    @Override
    public HtmlNode clone() throws CloneNotSupportedException {
        return (HtmlNode) super.clone();
    }
}
