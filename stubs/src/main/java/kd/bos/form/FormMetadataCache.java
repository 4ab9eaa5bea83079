// Stands in for the host platform: form settings by entity.
package kd.bos.form;

public class FormMetadataCache {

    /** The host's lookup list form, which shows any entity's list. */
    private static final String LOOKUP_LIST_FORM = "bos_listf7";

    /** The settings of a form. */
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(LOOKUP_LIST_FORM);
    }

    /** The list settings of an entity: every entity's lookups open in the host's lookup list form. */
    public static FormConfig getListFormConfig(String entityName) {
        return new FormConfig(LOOKUP_LIST_FORM);
    }
}
