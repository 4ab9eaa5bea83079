package kd.tmc.fpm.formplugin.inoutpool;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * The abandon reason dialog (fpm_abandonreason) of the collection bill list: 'confirm' needs a
 * reason, then returns the dialog's data (abandonreason) to the list and closes.
 */
public class AbandonReasonPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if ("confirm".equals(((AbstractOperate) args.getSource()).getOperateKey())
                && EmptyUtil.isEmpty(getModel().getValue("abandonreason"))) {
            getView().showTipNotification(ResManager.loadKDString("请填写废弃原因。", "AbandonReasonPlugin_0", "tmc-fpm-business", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("confirm".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            getView().returnDataToParent(getModel().getDataEntity());
            getView().close();
        }
    }
}
