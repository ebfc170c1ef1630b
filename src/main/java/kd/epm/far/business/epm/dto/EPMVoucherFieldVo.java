package kd.epm.far.business.epm.dto;

/**
 * Field of a voucher data model; type is the field's data type name (bigint, decimal, ...).
 */
public class EPMVoucherFieldVo {
    private String number;
    private String name;
    private String type;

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
