/*
 * Serializable bean describing one parameter: its number and short number, a default and a
 * modified value, a value type, a dimension id, and either a single member or a list of members.
 * No setter checks or links one field to another, so keeping isDim, member and members consistent
 * is up to the code that fills and reads the bean.
 */
package kd.epm.far.business.far.model;

import java.io.Serializable;
import java.util.List;

/**
 * Variable or dimension parameter; isDim is null or "0" for a variable, "1" for one member, "2" for a member set.
 */
public class ParamData implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Held as a String, so code that reads it must compare against string codes, not integers; a
     * null value is stored as is.
     */
    private String isDim;
    private String number;
    private String shortNumber;
    private String modifyvalue;
    private String defaultvalue;
    /**
     * Boxed Integer, so an unset value type is null and unboxing it without a check throws
     * NullPointerException.
     */
    private Integer valuetype;
    private String dimid;
    /**
     * Single-member slot; it is independent of members, and nothing here clears one when the other
     * is set.
     */
    private MemberData member;
    /**
     * The list reference is stored and returned as given, so changes made through the getter
     * change this bean's list.
     */
    private List<MemberData> members;

    public String getIsDim() {
        return isDim;
    }

    public void setIsDim(String isDim) {
        this.isDim = isDim;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getModifyvalue() {
        return modifyvalue;
    }

    public void setModifyvalue(String modifyvalue) {
        this.modifyvalue = modifyvalue;
    }

    public String getDefaultvalue() {
        return defaultvalue;
    }

    public void setDefaultvalue(String defaultvalue) {
        this.defaultvalue = defaultvalue;
    }

    public Integer getValuetype() {
        return valuetype;
    }

    public void setValuetype(Integer valuetype) {
        this.valuetype = valuetype;
    }

    public String getDimid() {
        return dimid;
    }

    public void setDimid(String dimid) {
        this.dimid = dimid;
    }

    public MemberData getMember() {
        return member;
    }

    public void setMember(MemberData member) {
        this.member = member;
    }

    public List<MemberData> getMembers() {
        return members;
    }

    public void setMembers(List<MemberData> members) {
        this.members = members;
    }
}
