/*
 * Mutable bean for a budget dimension: boxed id plus number, name, short number and memberModel
 * strings, with plain accessors and no checks.
 */
package kd.epm.far.business.eb.dto;

/**
 * Budget dimension as the budget dimension service returns it.
 */
public class EbDim {
    /**
     * Boxed Long, so id stays null until setId is called.
     */
    private Long id;
    private String number;
    private String name;
    private String shortNumber;
    /**
     * memberModel is stored as an opaque string; nothing here interprets it.
     */
    private String memberModel;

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

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }
}
