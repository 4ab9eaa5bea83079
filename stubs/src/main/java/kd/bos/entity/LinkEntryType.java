// Stands in for the host platform: the entry that records a bill's links to its source bills; no form here has one.
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    public LinkEntryType(String name, String alias) {
        super(name, alias);
    }
}
