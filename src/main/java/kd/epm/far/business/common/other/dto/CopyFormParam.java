/*
 * Serializable bean carrying a copy request into the copy form: the model id, a type code matched
 * against DisclosureCopyEnum types, the source record id and an initial number and name.
 */
package kd.epm.far.business.common.other.dto;

import java.io.Serializable;

public class CopyFormParam implements Serializable {

    private Long dmModelId;
    /**
     * Must equal the type of DisclosureCopyEnum.Variable or Template, otherwise copyData rejects
     * the request.
     */
    private String type;
    private Long soucreId;
    private String initNumber;
    private String initName;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getSoucreId() {
        return soucreId;
    }

    public void setSoucreId(Long soucreId) {
        this.soucreId = soucreId;
    }

    public String getInitNumber() {
        return initNumber;
    }

    public void setInitNumber(String initNumber) {
        this.initNumber = initNumber;
    }

    public String getInitName() {
        return initName;
    }

    public void setInitName(String initName) {
        this.initName = initName;
    }
}
