/*
 * Bean carrying only a budget data set's number, read and written through one get/set pair.
 */
package kd.epm.far.business.eb.dto;

public class EbDataset {
    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
