// Stands in for the host platform: an operation of a form, by key and type.
package kd.bos.form.operate;

public abstract class AbstractOperate {

    private final String operateKey;
    private final String type;

    protected AbstractOperate(String operateKey, String type) {
        this.operateKey = operateKey;
        this.type = type;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation type the metadata gives the key (save, delete, donothing, ...). */
    public String getType() {
        return type;
    }
}
