// Stands in for the host platform: hears a control about to bind its data.
package kd.bos.form.events;

public interface BeforeBindDataListener {

    void beforeBindData(BeforeBindDataEvent e);
}
