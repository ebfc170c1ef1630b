/*
 * Serializable group of preview expression items with a string type code; items starts as an empty
 * list and is replaced by reference through the setter.
 */
package kd.epm.far.business.fidm.design.dto.expression;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 预览表达式分组（1 表格，0 段落）
 */
public class PreviewExpressionGroup implements Serializable {
    private String type;
    /**
     * Never null unless setItems(null) is called.
     */
    private List<PreviewExpressionItem> items = new ArrayList<>(2);

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<PreviewExpressionItem> getItems() {
        return items;
    }

    public void setItems(List<PreviewExpressionItem> items) {
        this.items = items;
    }
}
