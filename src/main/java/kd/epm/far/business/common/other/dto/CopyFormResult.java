/*
 * Serializable result of a copy: the request it answers and the new record's id, which stays null
 * when copyData finds no source template.
 */
package kd.epm.far.business.common.other.dto;

import java.io.Serializable;

public class CopyFormResult implements Serializable {

    private CopyFormParam input;
    private Long newId;

    public CopyFormParam getInput() {
        return input;
    }

    public void setInput(CopyFormParam input) {
        this.input = input;
    }

    public Long getNewId() {
        return newId;
    }

    public void setNewId(Long newId) {
        this.newId = newId;
    }
}
