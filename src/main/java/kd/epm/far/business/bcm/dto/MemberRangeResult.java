package kd.epm.far.business.bcm.dto;

/**
 * One expanded member from the member range service; inputMemberId is the requested member it came from.
 */
public class MemberRangeResult {
    private String id;
    private String inputMemberId;
    private String number;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInputMemberId() {
        return inputMemberId;
    }

    public void setInputMemberId(String inputMemberId) {
        this.inputMemberId = inputMemberId;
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
