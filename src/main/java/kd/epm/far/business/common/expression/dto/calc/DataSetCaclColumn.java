/*
 * Holds one column of a dataset: its id, number and name, a type, the col_type kind and the list
 * of member strings on it. It is Serializable.
 */
package kd.epm.far.business.common.expression.dto.calc;

import java.io.Serializable;
import java.util.List;

/**
 * A column of a dataset; col_type is "1" for a dimension, "2" for money.
 */
public class DataSetCaclColumn implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String number;
    private String name;
    private String type;
    /**
     * The underscore in the name gives the accessors getCol_type and setCol_type, which JavaBeans
     * introspection maps to a property named col_type.
     */
    private String col_type;
    /**
     * Null until set; the list is stored and returned as given, so edits made by a caller change
     * this column.
     */
    private List<String> member;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCol_type() {
        return col_type;
    }

    public void setCol_type(String col_type) {
        this.col_type = col_type;
    }

    public List<String> getMember() {
        return member;
    }

    public void setMember(List<String> member) {
        this.member = member;
    }
}
