package kd.epm.far.business.common.dataset.calculate.dto;

/**
 * A named value read from a data source.
 */
public class DataInfo {
    private String name;
    private String number;
    private Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
