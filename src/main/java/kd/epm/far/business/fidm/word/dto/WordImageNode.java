/*
 * An image node from parsed Word content, holding the image bytes, a name, a description and a
 * size in points. The constructor marks the node's type as Image. getHtmlWidth and getHtmlHeight
 * derive HTML pixel sizes from the stored points on each call, and never store the result.
 */
package kd.epm.far.business.fidm.word.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.word.base.WordConstants;

/**
 * 类描述：自定义word解析图片节点（解析后转换为各节点数据备用）
 *
 */
public class WordImageNode extends WordNode implements Serializable {
    //名称
    protected String name;
    //图片数据
    protected byte[] data;
    //宽度（磅）
    protected double width;
    //高度（磅）
    protected double height;
    //描述
    protected String description;

    public WordImageNode() {
        super();
        // Runs after super(), so this sets the inherited type field and replaces whatever value
        // the WordNode constructor left there.
        this.type = WordConstants.WordNodeType.Image.getType();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 宽度转换为HTML端的像素
     */
    public double getHtmlWidth() {
        // Computed fresh on each call, so it always follows the current width; for example, a
        // width of 100 points gives 128.0.
        return this.width * 1.28;
    }

    /**
     * 高度转换为HTML端的像素
     */
    public double getHtmlHeight() {
        // Scales by the same factor as the width, so the aspect ratio is kept; for example, a
        // height of 50 points gives 64.0.
        return this.height * 1.28;
    }
}
