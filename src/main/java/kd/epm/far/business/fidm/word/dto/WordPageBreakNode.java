/*
 * Marker node for a page break; it adds no data and only sets its type to the PageBreak code.
 */
package kd.epm.far.business.fidm.word.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.word.base.WordConstants;

/**
 * 类描述：自定义word解析分页符节点（解析后转换为各节点数据备用）
 *
 */
public class WordPageBreakNode extends WordNode implements Serializable {

    public WordPageBreakNode() {
        super();
        this.type = WordConstants.WordNodeType.PageBreak.getType();
    }
}
