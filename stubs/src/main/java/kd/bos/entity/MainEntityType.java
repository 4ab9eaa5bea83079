// Stands in for the host platform: the main entity of a form, read from metadata/<formId>.json.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name, String alias) {
        super(name, alias);
    }
}
