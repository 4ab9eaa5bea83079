// Stands in for the host platform: a form as the plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    /** The entity the form works on. */
    String getEntityId();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    /** The form that showed this one, or null. */
    IFormView getParentView();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    /** Locks or unlocks fields of one row of an entry. */
    void setEnable(Boolean enable, int row, String... keys);

    void setFormTitle(LocaleString title);

    void setStatus(OperationStatus status);

    /** Sends the field's value to the client again. */
    void updateView(String key);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showLoading(LocaleString message);

    void hideLoading();

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    String getPageId();

    /** Runs an operation of the form, as its button would. */
    OperationResult invokeOperation(String key);

    /** Runs an operation of the form with the variables of the option. */
    OperationResult invokeOperation(String key, OperateOption option);

    /** The value the parent's close callback receives; a later call replaces it. */
    void returnDataToParent(Object data);

    void close();

    /** A service of the page, such as the proxy of its client side (IClientViewProxy). */
    <T> T getService(Class<T> type);

    /** Offers a file to the person for download. */
    void download(String url);

    /** A message box with a title and details. */
    void showMessage(String message, String detail, MessageTypes type);

    /** An error box with its details. */
    void showErrMessage(String message, String detail);

    /** Sends the field's value in an entry row to the client again. */
    void updateView(String key, int row);

    /** Changes properties of a control's metadata on the client, e.g. its "text". */
    void updateControlMetadata(String key, Map<String, Object> properties);

    /** Shows a file in the client's attachment preview (fileName, previewUrl, downloadUrl, ...). */
    void previewAttachment(Map<String, Object> attachment);
}
