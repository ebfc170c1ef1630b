/*
 * Serializable pair of expression groups, one for tables and one for texts, tagged with an id that
 * is generated when the object is built.
 */
package kd.epm.far.business.fidm.design.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.design.dto.expression.PreviewExpressionGroup;
import kd.epm.far.common.common.util.GlobalIdUtil;

public class PreviewExpressionInput implements Serializable {

    private Long id;
    private PreviewExpressionGroup tables;
    private PreviewExpressionGroup texts;

    public PreviewExpressionInput() {
        // The id comes from GlobalIdUtil.genGlobalLongId. Both groups stay null until their
        // setters are called, so readers must handle null.
        id = GlobalIdUtil.genGlobalLongId();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public PreviewExpressionGroup getTables() {
        return tables;
    }
    public void setTables(PreviewExpressionGroup tables) {
        this.tables = tables;
    }

    public PreviewExpressionGroup getTexts() {
        return texts;
    }
    public void setTexts(PreviewExpressionGroup texts) {
        this.texts = texts;
    }
}
