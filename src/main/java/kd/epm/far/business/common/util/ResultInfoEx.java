/*
 * Typed result whose fields are set only inside the class, by the success and fail factories,
 * since it has no setters.
 */
package kd.epm.far.business.common.util;

import java.io.Serializable;

/**
 * Typed outcome of a business call; kept in caches, so Serializable.
 */
public class ResultInfoEx<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success;
    private String message;
    private T data;

    public static <T> ResultInfoEx<T> success(T data) {
        ResultInfoEx<T> result = new ResultInfoEx<>();
        result.success = true;
        result.data = data;
        return result;
    }

    /**
     * Leaves success at its primitive default false and data null; only the message is recorded.
     */
    public static <T> ResultInfoEx<T> fail(String message) {
        ResultInfoEx<T> result = new ResultInfoEx<>();
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
