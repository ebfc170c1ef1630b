// Stand-in for the host platform.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();
    String getEntityId();
    IDataModel getModel();
    IPageCache getPageCache();
    FormShowParameter getFormShowParameter();
    IFormView getParentView();
    IFormView getMainView();
    IFormView getView(String pageId);
    <T extends Control> T getControl(String key);
    <T> T getService(Class<T> cls);
    void showForm(FormShowParameter parameter);
    void showTipNotification(String text);
    void showSuccessNotification(String text);
    void showErrorNotification(String text);
    void showMessage(String text);
    void showMessage(String text, String detail, MessageTypes type);
    void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener);
    boolean updateControlMetadata(String key, Map<String, Object> meta);
    void updateView(String key);
    void sendFormAction(IFormView view);
    void activate();
    void returnDataToParent(Object data);
}
