// Stands in for the host platform: the data model of a bill form.
package kd.bos.mvc.bill;

import host.DataModel;
import host.FormView;
import kd.bos.entity.MainEntityType;

public class BillModel extends DataModel {

    public BillModel(FormView view, MainEntityType type) {
        super(view, type);
    }
}
