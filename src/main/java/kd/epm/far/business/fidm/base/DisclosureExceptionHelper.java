/*
 * Builds a compact error text from a Throwable: the title, then the message with the current
 * request's trace id in brackets, then only the stack frames of classes under kd.epm.far.
 */
package kd.epm.far.business.fidm.base;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;

public class DisclosureExceptionHelper {

    /**
     * 输出异常的关键堆栈信息
     *
     * @param title
     * @param e
     * @param stackLimit
     * @return
     */
    public static String buildExceptionMsg(String title, Throwable e, int stackLimit) {
        // Only the exception's own frames are read, not those of its causes. Frames with a null
        // class name are dropped before the startsWith test.
        List<String> stackMsgs = Arrays.asList(e.getStackTrace()).stream().filter(ele -> {
            if (Objects.isNull(ele.getClassName())) {
                return false;
            }
            return ele.getClassName().startsWith("kd.epm.far");
        }).map(ele -> {
            // Each kept frame becomes "file:line frame" followed by two newlines, and the entries
            // are later joined with commas.
            return String.format("%s:%s %s \n\n", ele.getFileName(), ele.getLineNumber(), ele.toString());
        }).collect(Collectors.toList());

        // A limit of zero or less keeps every matching frame. With 5 matches, a limit of 3 keeps
        // the first 3 and a limit of 10 keeps all 5.
        if (stackLimit > 0) {
            stackMsgs = stackMsgs.subList(0, Math.min(stackMsgs.size(), stackLimit));
        }

        return String.format("%s\r\n %s[%s] %s", title, e.getMessage(),
                RequestContext.get().getTraceId(), String.join(",", stackMsgs));

    }

}
