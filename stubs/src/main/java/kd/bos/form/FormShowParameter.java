// Stands in for the host platform: what a form is opened with.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private String formId;
    private String appId;
    private String caption;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;
    private boolean showClose = true;
    private final List<String> custPlugins = new ArrayList<>();
    private FormConfig formConfig;
    private String parentPageId;
    private boolean hasRight;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The page of the form that opened this one; null for a form opened from the console. */
    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    /** The app whose services the form uses: its own app on this host. */
    public String getServiceAppId() {
        return appId;
    }

    /**
     * Whether the opener vouches for the person's right to the form, so that the form does not
     * check it again; this host's permission checks say yes either way.
     */
    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** Replaces all custom params. */
    public void setCustomParams(Map<String, Object> params) {
        customParams.clear();
        customParams.putAll(params);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** The form's settings; this host reads them from the metadata. */
    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    /** Plug-ins the form runs after those of its metadata. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    @Override
    public String toString() {
        StringBuilder params = new StringBuilder();
        customParams.forEach((key, value) -> {
            String text = String.valueOf(value);
            params.append(params.length() == 0 ? " {" : ", ").append(key.substring(key.lastIndexOf('.') + 1)).append('=')
                    .append(text.length() > 60 ? text.substring(0, 57) + "..." : text);
        });
        return getFormId() + " " + openStyle.getShowType() + " " + status + (caption == null ? "" : " caption=" + caption)
                + (params.length() == 0 ? "" : params + "}");
    }
}
