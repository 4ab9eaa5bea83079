// Stands in for the host platform: a value was picked in a base data lookup (or typed in).
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {

    private final ListSelectedRowCollection listSelectedRowCollection;
    private final Object inputValue;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection listSelectedRowCollection, Object inputValue) {
        super(source);
        this.listSelectedRowCollection = listSelectedRowCollection;
        this.inputValue = inputValue;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public Object getInputValue() {
        return inputValue;
    }

    /** The text typed into the field, or null when rows were picked. */
    public String getInputText() {
        return inputValue == null ? null : inputValue.toString();
    }
}
