// Stand-in for the host platform: design-time control metadata; setters keep their values for createControl.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp<T extends Control> {
    protected final Map<String, Object> attrs = new LinkedHashMap<>();

    public String getKey() { return (String) attrs.get("key"); }
    public void setKey(String key) { attrs.put("key", key); }
    public void setId(String id) { attrs.put("id", id); }
    public void setName(LocaleString name) { attrs.put("name", name); }
    public void setWidth(LocaleString width) { attrs.put("width", width); }
    public void setHeight(LocaleString height) { attrs.put("height", height); }
    public void setFontSize(int fontSize) { attrs.put("fontSize", fontSize); }
    public void setTextAlign(String textAlign) { attrs.put("textAlign", textAlign); }
    public void setStyle(Style style) { attrs.put("style", style); }
    public void setLock(String lock) { attrs.put("lock", lock); }
    public void setVisible(String visible) { attrs.put("visible", visible); }

    /** The run-time control for this metadata, with its key set. */
    public T buildRuntimeControl() {
        T c = newControl();
        c.setKey(getKey());
        return c;
    }

    protected abstract T newControl();

    /** The metadata as a map (its attributes plus "type"), as sent to the client. */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>(attrs);
        m.put("type", getClass().getSimpleName());
        return m;
    }
}
