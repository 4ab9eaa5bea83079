// Stands in for the host platform: names who hears the answer to a confirm box.
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final String className;

    /** Without a plug-in, every plug-in of the form hears the answer. */
    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
        this.className = null;
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.className = plugin.getClass().getName();
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The plug-in class that hears the answer, or null for all. */
    public String getClassName() {
        return className;
    }
}
