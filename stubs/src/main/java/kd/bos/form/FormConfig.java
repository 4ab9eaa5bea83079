// Stands in for the host platform: the forms an entity is shown with.
package kd.bos.form;

public class FormConfig {

    private final String f7ListFormId;

    public FormConfig(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }

    /** The list form the entity's lists open in: the host's list form. */
    public String getListFormId() {
        return "bos_list";
    }

    /** The list form the entity's lookups open in. */
    public String getF7ListFormId() {
        return f7ListFormId;
    }
}
