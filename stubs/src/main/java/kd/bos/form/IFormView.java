/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/** The view of an open form or list. */
public interface IFormView {

    FormShowParameter getFormShowParameter();

    /** @return the control of that key, or null when the form has none */
    <T extends Control> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    OperationResult invokeOperation(String operateKey);

    void returnDataToParent(Object data);

    void close();

    IPageCache getPageCache();

    IDataModel getModel();
}
