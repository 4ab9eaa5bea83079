// Stands in for the host platform: an operation of a form, by key and type.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {

    private final String operateKey;
    private final String type;
    private final OperateOption option;

    protected AbstractOperate(String operateKey, String type, OperateOption option) {
        this.operateKey = operateKey;
        this.type = type;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation type the metadata gives the key (save, delete, donothing, ...). */
    public String getType() {
        return type;
    }

    /** The variables the operation was started with. */
    public OperateOption getOption() {
        return option;
    }
}
