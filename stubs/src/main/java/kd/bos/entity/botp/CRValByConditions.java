// Stands in for the host platform: a value taken by conditions, with its description.
package kd.bos.entity.botp;

public class CRValByConditions {

    private String description = "";

    public String getDescription() {
        return description;
    }
}
