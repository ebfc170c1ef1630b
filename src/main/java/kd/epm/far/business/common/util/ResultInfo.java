/*
 * Serializable result carrier built mostly through the static factories: success(...) sets the
 * flag true and stores data, fail(message) sets it false and stores the message. Fields stay
 * mutable through setters afterwards.
 */
package kd.epm.far.business.common.util;

import java.io.Serializable;

/**
 * Outcome of a business call: success flag, message and data. success stays null until set.
 */
public class ResultInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Boxed Boolean: a bare new ResultInfo() returns null from isSuccess, so unboxing it in a
     * condition throws NullPointerException.
     */
    private Boolean success;
    private String message;
    private Object data;

    /**
     * Delegates with null data, giving success true and no data.
     */
    public static ResultInfo success() {
        return success(null);
    }

    public static ResultInfo success(Object data) {
        ResultInfo result = new ResultInfo();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }

    public static ResultInfo fail(String message) {
        ResultInfo result = new ResultInfo();
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    public Boolean isSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
