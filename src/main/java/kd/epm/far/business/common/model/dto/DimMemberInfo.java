/*
 * Serializable bean for a single dimension member, set and read through plain accessors; the only
 * non-default state is range, which starts at 10 until setRange changes it.
 */
package kd.epm.far.business.common.model.dto;

import java.io.Serializable;

/**
 * One member of a dimension; range is the member range code (10 = the member itself).
 */
public class DimMemberInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Boxed Long, so the id stays null until setId is called, unlike range which always holds an
     * int.
     */
    private Long id;
    private String number;
    private String name;
    private int range = 10;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }
}
