/*
 * Holds one value of a multi-value dataset as strings: id, number, name and type. It is
 * Serializable.
 */
package kd.epm.far.business.common.expression.dto.calc;

import java.io.Serializable;

/**
 * One value of a multi-value dataset; type is its formula type.
 */
public class DataSetCaclMutilValue implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The id is a string, unlike the long id of DataSetMultiValue, so moving between the two needs
     * a conversion.
     */
    private String id;
    private String number;
    private String name;
    private String type;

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
}
