package kd.epm.far.business.epmclient.dto;

/**
 * Result handed to the client: success flag, message and data. Built from data it is a success;
 * a new empty output is a failure until setSuccess(true).
 */
public class EpmApiOutput {
    private boolean success;
    private String message;
    private Object data;

    public EpmApiOutput() {
    }

    public EpmApiOutput(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public EpmApiOutput(Object data) {
        this.success = true;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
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
