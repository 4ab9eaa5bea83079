// Stands in for the host platform: hears of a lookup opened on a base data value in a filter grid.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent event);
}
