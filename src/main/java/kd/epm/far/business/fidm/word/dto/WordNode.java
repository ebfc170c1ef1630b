/*
 * Base tree node for a parsed Word document. Each node carries an integer type code, an id, an
 * optional data-module id with its result code, a free user tag and a child list that forms the
 * tree. The child list starts empty rather than null, but setChilds can replace it with any list,
 * including null. A plain instance reports the Root type, and subclass constructors may reset type
 * to their own code.
 */
package kd.epm.far.business.fidm.word.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.fidm.word.base.WordConstants;

/**
 * 自定义word解析节点（基类、word，读取之后转换为各节点数据备用）
 *
 */
public class WordNode implements Serializable {
    //词节点类型
    protected int type = WordConstants.WordNodeType.Root.getType();
    //词节点id
    protected String id;
    //ffs节点
    protected String dataModeuleId;
    //ffs节点对应的计算结果编码
    protected String dataModeuleResultCode;
    //词节点用户标签
    protected Object userTag;
    //子节点集合（树状结构）
    protected List<WordNode> childs = new ArrayList<WordNode>(2);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<WordNode> getChilds() {
        return childs;
    }

    public void setChilds(List<WordNode> childs) {
        this.childs = childs;
    }

    public String getDataModeuleId() {
        return dataModeuleId;
    }

    public void setDataModeuleId(String dataModeuleId) {
        this.dataModeuleId = dataModeuleId;
    }

    public String getDataModeuleResultCode() {
        return dataModeuleResultCode;
    }

    public void setDataModeuleResultCode(String dataModeuleResultCode) {
        this.dataModeuleResultCode = dataModeuleResultCode;
    }

    /**
     * getUserFlag and setUserFlag read and write the userTag field, despite the different name.
     */
    public Object getUserFlag() {
        return userTag;
    }

    public void setUserFlag(Object userTag) {
        this.userTag = userTag;
    }
}
