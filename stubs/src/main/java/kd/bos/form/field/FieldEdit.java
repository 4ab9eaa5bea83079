// Stands in for the host platform: the edit control of a field.
package kd.bos.form.field;

import host.FormView;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    /** The field's property in the form's entity (or in its entry). */
    public IDataEntityProperty getProperty() {
        DynamicObjectType type = ((FormView) getView()).getMetadata().getEntityType();
        IDataEntityProperty property = type.getProperty(getKey());
        for (DynamicObjectType entry : type.getEntries().values()) {
            if (property == null) {
                property = entry.getProperty(getKey());
            }
        }
        return property;
    }

    /** Whether the field must be filled in; the form shows it as required. */
    public void setMustInput(boolean mustInput) {
        ((FormView) getView()).setClientProperty(getKey(), "mustInput", mustInput);
    }

    /** The title the form shows for the field. */
    public void setCaption(LocaleString caption) {
        ((FormView) getView()).setClientProperty(getKey(), "caption", caption);
    }
}
