// Stands in for the host platform: an operation run from a form; the source of its operation events.
package kd.bos.form.operate;

public abstract class FormOperate extends AbstractOperate {

    protected FormOperate(String operateKey, String type) {
        super(operateKey, type);
    }
}
