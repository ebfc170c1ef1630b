package kd.epm.far.business.eb.dto;

import java.util.List;

/**
 * Reply of the budget batch member check: one member list per requested member; a non-blank message means failure.
 */
public class EbBatchMember {
    private String message;
    private List<List<EbMember>> result;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<List<EbMember>> getResult() {
        return result;
    }

    public void setResult(List<List<EbMember>> result) {
        this.result = result;
    }
}
