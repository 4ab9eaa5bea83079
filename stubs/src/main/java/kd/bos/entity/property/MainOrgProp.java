// Stands in for the host platform: the main org field of a bill, with the org function its org serves in.
package kd.bos.entity.property;

public class MainOrgProp extends BasedataProp {

    private final String orgFunc;

    public MainOrgProp(String name, String baseEntityId, String orgFunc) {
        super(name, baseEntityId);
        this.orgFunc = orgFunc;
    }

    /** The org function, e.g. "08" for fund orgs. */
    public String getOrgFunc() {
        return orgFunc;
    }
}
