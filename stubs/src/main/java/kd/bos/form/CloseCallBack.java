// Stand-in for the host platform.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private transient IFormPlugin plugin;
    private String className;
    private String actionId;
    private String controlKey;

    public CloseCallBack() {
    }

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public IFormPlugin plugin() { return plugin; }
    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public String getActionId() { return actionId; }
    public void setActionId(String actionId) { this.actionId = actionId; }
    public String getControlKey() { return controlKey; }
    public void setControlKey(String controlKey) { this.controlKey = controlKey; }
}
