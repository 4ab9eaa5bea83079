// Stands in for the host platform: a list row about to be sent to the client; the source is the row's data.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class PackageDataEvent extends EventObject {

    public PackageDataEvent(Object rowData) {
        super(rowData);
    }
}
