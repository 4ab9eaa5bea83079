// Stands in for the host platform: the edit control of a date field.
package kd.bos.form.field;

import java.util.Date;

import host.FormView;
import kd.bos.form.IFormView;

public class DateTimeEdit extends FieldEdit {

    public DateTimeEdit(String key, IFormView view) {
        super(key, view);
    }

    /** The earliest date the picker offers. */
    public void setMinDate(Date minDate) {
        ((FormView) getView()).setClientProperty(getKey(), "minDate", minDate);
    }
}
