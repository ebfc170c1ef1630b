/*
 * Unchecked exception carrying a numeric formula error code and a message text, given either
 * directly or taken from a wrapped cause.
 */
package kd.epm.far.business.common.dataset.formulaengine.exception;

public class InvalidFormulaException extends RuntimeException{

	private int errorCode;
	private String msg;



	public InvalidFormulaException(int errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
        this.msg = msg;
    }

	/**
	 * The cause, not msg, becomes the Throwable message, so getMessage shows the cause's toString
	 * while getMsg returns msg.
	 */
	public InvalidFormulaException(int errorCode, String msg, Exception e) {
        super(e);
        this.errorCode = errorCode;
        this.msg = msg;
    }

	/**
	 * Wraps another formula exception while copying its code and text, so the outer exception
	 * reports the same error.
	 */
	public InvalidFormulaException(InvalidFormulaException e) {
        super(e);
        this.errorCode = e.getErrorCode();
        this.msg = e.getMsg();
    }

	/**
	 * msg comes from e.toString(), so e must not be null.
	 */
	public InvalidFormulaException(int errorCode, Exception e) {
        super(e);
        this.errorCode = errorCode;
        this.msg = e.toString();
    }

	public int getErrorCode() {
		return errorCode;
	}

	public String getMsg() {
		return msg;
	}

}
