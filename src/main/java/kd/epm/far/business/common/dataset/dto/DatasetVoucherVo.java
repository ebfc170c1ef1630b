/*
 * Holds one voucher source of a dataset by its voucher type and voucher number, with an optional
 * id.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * @Description: 凭证数据源
 */
public class DatasetVoucherVo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * A boxed Long that the two-argument constructor leaves out, so an object built that way has a
     * null id until setId is called.
     */
    private Long id;
    private String voucherType;
    private String voucherNumber;

    /**
     * The no-argument form leaves all three fields null.
     */
    public DatasetVoucherVo() {
    }

    public DatasetVoucherVo(String voucherType, String voucherNumber) {
        this.voucherType = voucherType;
        this.voucherNumber = voucherNumber;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }

    public String getVoucherNumber() {
        return voucherNumber;
    }

    public void setVoucherNumber(String voucherNumber) {
        this.voucherNumber = voucherNumber;
    }
}
