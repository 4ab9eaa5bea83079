// Stands in for the host platform: ready-made show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** The lookup list of an entity, shown as a dialog; a pick returns the selected rows. */
    public static ListShowParameter createShowListForm(String entityName, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(FormMetadataCache.getListFormConfig(entityName).getF7ListFormId());
        parameter.setBillFormId(entityName);
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
