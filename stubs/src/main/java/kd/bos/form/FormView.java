// Stand-in for the host platform: a view that records what is shown and sent through it, to be read back.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FormView implements IFormView, IClientViewProxy {
    private static final Map<String, IFormView> VIEWS = new HashMap<>();
    private final FormShowParameter formShowParameter;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private IDataModel model;
    private IFormView parentView;
    private IFormView mainView;
    /** Forms shown through this view. */
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    /** Messages and notifications, each as "kind:text" (kind: tip, success, error, message, confirm). */
    public final List<String> messages = new ArrayList<>();
    /** Client actions and control calls, each as {name, args...}. */
    public final List<Object[]> actions = new ArrayList<>();
    /** Control metadata sent by updateControlMetadata, by key. */
    public final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    public final List<String> updatedKeys = new ArrayList<>();
    public Object returnData;

    public FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.model = model;
        synchronized (VIEWS) {
            VIEWS.put(getPageId(), this);
        }
    }

    public String getPageId() { return formShowParameter.getPageId(); }
    public String getEntityId() { return formShowParameter.getFormId(); }
    public IDataModel getModel() { return model; }
    public void setModel(IDataModel model) { this.model = model; }
    public IPageCache getPageCache() { return pageCache; }
    public FormShowParameter getFormShowParameter() { return formShowParameter; }
    public IFormView getParentView() { return parentView != null ? parentView : getView(formShowParameter.getParentPageId()); }
    public void setParentView(IFormView parentView) { this.parentView = parentView; }
    public IFormView getMainView() { return mainView != null ? mainView : this; }
    public void setMainView(IFormView mainView) { this.mainView = mainView; }

    public IFormView getView(String pageId) {
        synchronized (VIEWS) {
            return pageId == null ? null : VIEWS.get(pageId);
        }
    }

    /** Forgets every view (for tests). */
    public static void clearViews() {
        synchronized (VIEWS) {
            VIEWS.clear();
        }
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) { return (T) controls.get(key); }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> cls) { return cls.isInstance(this) ? (T) this : null; }

    /**
     * Only records the parameter, with this page filled in as parent when none is set; no form
     * opens and no close callback runs, whereas the host platform shows the form on the client and
     * later calls the opener's close callback.
     */
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        shownForms.add(parameter);
    }

    public void showTipNotification(String text) { messages.add("tip:" + text); }
    public void showSuccessNotification(String text) { messages.add("success:" + text); }
    public void showErrorNotification(String text) { messages.add("error:" + text); }
    public void showMessage(String text) { messages.add("message:" + text); }
    public void showMessage(String text, String detail, MessageTypes type) { messages.add("message:" + text + "\n" + detail); }
    /**
     * The listener is never called in this stub, whereas the host platform calls the plugin back
     * with the user's answer.
     */
    public void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener) { messages.add("confirm:" + text); }

    public boolean updateControlMetadata(String key, Map<String, Object> meta) {
        controlMetadata.put(key, meta);
        return true;
    }

    public void updateView(String key) { updatedKeys.add(key); }
    public void sendFormAction(IFormView view) { actions.add(new Object[]{"sendFormAction", view}); }
    public void activate() { actions.add(new Object[]{"activate"}); }
    /**
     * Kept on this view only; it never reaches a parent's close callback as it would on the host
     * platform.
     */
    public void returnDataToParent(Object data) { this.returnData = data; }
    public void addAction(String action, Object param) { actions.add(new Object[]{action, param}); }

    public void preInvokeControlMethod(String key, String method, Object... args) {
        actions.add(new Object[]{key + "." + method, args});
    }
}
