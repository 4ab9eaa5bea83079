// Stands in for the host platform: the size of a form shown in a dialog; the client lays the dialog out, so the size is not kept.
package kd.bos.form;

public class StyleCss {

    public void setWidth(String width) {
        // the client's layout is not rebuilt
    }

    public void setHeight(String height) {
        // the client's layout is not rebuilt
    }
}
