// Stands in for the host platform: the main entity of a bill form.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, String alias) {
        super(name, alias);
    }
}
