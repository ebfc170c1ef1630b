/*
 * Describes one entity joined into a dataset: the join code, the entity, the field it joins on,
 * the fields it returns, and a sequence number. The returned fields are kept twice, as a Set and
 * as a joined string in selectFieldStr. The setters store each independently and never sync the
 * two forms, so callers that change one must update the other themselves.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;
import java.util.Set;

/**
 * @Description:  关联实体
 */
public class DatasetJoinVo implements Serializable {

    /** 连接编码 */
    private String joinNumber;

    /** 实体ID */
    private String entityName;

    /** 连接字段 */
    private String onField;

    /** 返回字段 */
    private Set<String> selectFields;

    /** 返回字段字符拼接*/
    private String selectFieldStr;

    /**
     * Null until set; nothing in this class sorts or numbers by it.
     */
    private Integer seq;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getJoinNumber() {
        return joinNumber;
    }

    public void setJoinNumber(String joinNumber) {
        this.joinNumber = joinNumber;
    }

    public String getOnField() {
        return onField;
    }

    public void setOnField(String onField) {
        this.onField = onField;
    }

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(Set<String> selectFields) {
        this.selectFields = selectFields;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getSelectFieldStr() {
        return selectFieldStr;
    }

    public void setSelectFieldStr(String selectFieldStr) {
        this.selectFieldStr = selectFieldStr;
    }
}
