// Stands in for the host platform: the entity type of base data, with the fields that give its records' name and number.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name, String alias) {
        super(name, alias);
    }

    /** The field of a record's name, or null when the entity has none. */
    public String getNameProperty() {
        return getFieldType("name") == null ? null : "name";
    }

    /** The field of a record's number, or null when the entity has none. */
    public String getNumberProperty() {
        return getFieldType("number") == null ? null : "number";
    }
}
