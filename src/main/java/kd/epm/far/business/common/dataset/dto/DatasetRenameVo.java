/*
 * Maps a dataset field number to a display name. It is Serializable with a fixed serialVersionUID.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * @Description: 字段重命名
 */
public class DatasetRenameVo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Both fields start null; nothing checks that a number is set before use.
     */
    private String number;
    private String name;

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
