// Stands in for the host platform: the type of the rows of an entry inside an entry row; no form here has one.
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType(String name, String alias) {
        super(name, alias);
    }
}
