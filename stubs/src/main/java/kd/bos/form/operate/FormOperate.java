// Stands in for the host platform: an operation a form runs.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class FormOperate extends AbstractOperate {

    protected FormOperate(String operateKey, String type, OperateOption option) {
        super(operateKey, type, option);
    }
}
