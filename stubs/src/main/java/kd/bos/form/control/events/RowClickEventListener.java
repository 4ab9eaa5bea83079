// Stands in for the host platform: hears clicks on the rows of an entry.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    void entryRowClick(RowClickEvent evt);
}
