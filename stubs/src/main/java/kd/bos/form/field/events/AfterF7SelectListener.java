// Stands in for the host platform: hears that a value was picked in a base data lookup.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent event);
}
