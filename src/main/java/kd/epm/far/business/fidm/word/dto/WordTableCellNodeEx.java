/*
 * Wraps an existing table cell node together with a string binding value so the cell can be tied
 * to other data. The constructor does not set type, so the wrapper keeps the base Root code.
 */
package kd.epm.far.business.fidm.word.dto;

import java.io.Serializable;

/**
 * 类描述：自定义word解析表格单元格节点扩展类（用于关联指定节点）
 *
 */
public class WordTableCellNodeEx extends WordNode implements Serializable {
    //单元格节点
    protected WordTableCellNode source;
    //自定义绑定值
    protected String bing;

    public WordTableCellNodeEx(WordTableCellNode source, String bing) {
        this.source = source;
        this.bing = bing;
    }

    public WordTableCellNode getSource() {
        return source;
    }

    public void setSource(WordTableCellNode source) {
        this.source = source;
    }

    public String getBing() {
        return bing;
    }

    public void setBing(String bing) {
        this.bing = bing;
    }
}
