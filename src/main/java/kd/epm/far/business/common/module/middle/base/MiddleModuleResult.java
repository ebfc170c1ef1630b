package kd.epm.far.business.common.module.middle.base;

import java.util.List;

/**
 * Result of a module conversion: success flag, tips gathered on the way, the input and the
 * converted module.
 */
public class MiddleModuleResult<T> {
    private boolean success;
    private List<String> tips;
    private MiddleModuleInput input;
    private T result;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<String> getTips() {
        return tips;
    }

    public void setTips(List<String> tips) {
        this.tips = tips;
    }

    /**
     * The tips joined by line breaks (a failure carries its message as the only tip); null when
     * there are none.
     */
    public String getMessage() {
        return tips == null || tips.isEmpty() ? null : String.join("\n", tips);
    }

    public MiddleModuleInput getInput() {
        return input;
    }

    public void setInput(MiddleModuleInput input) {
        this.input = input;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
