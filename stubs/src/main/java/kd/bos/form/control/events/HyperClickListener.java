// Stands in for the host platform: hears the links clicked in an entry grid.
package kd.bos.form.control.events;

public interface HyperClickListener {

    void hyperLinkClick(HyperLinkClickEvent event);
}
