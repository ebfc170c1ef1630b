/*
 * Serializable bean holding a single string number; ParamData uses it both for one member and, in
 * a list, for several.
 */
package kd.epm.far.business.far.model;

import java.io.Serializable;

public class MemberData implements Serializable {
    private static final long serialVersionUID = 1L;
    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
