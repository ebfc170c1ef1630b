/*
 * Bean for one budget member, holding the number of its dimension alongside its own number and
 * name; EbBatchMember groups these into lists.
 */
package kd.epm.far.business.eb.dto;

public class EbMember {
    private String dimNumber;
    private String number;
    private String name;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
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
}
