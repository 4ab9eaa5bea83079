// Stands in for the host platform: the type of an entry's rows.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name, String alias) {
        super(name, alias);
    }
}
