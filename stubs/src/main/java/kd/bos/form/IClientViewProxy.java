// Stand-in for the host platform.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);
    void preInvokeControlMethod(String key, String method, Object... args);
}
