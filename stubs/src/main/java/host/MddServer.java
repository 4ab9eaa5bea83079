// Stands in for the multi-dimensional database server the app syncs its dimensions to: it is not rebuilt here, so a connection test finds it unreachable.
package host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.opservice.AbstractOperationService;

/** The connection test (operation type "service:host.MddServer"): fails as an unreachable server does. */
public class MddServer extends AbstractOperationService {

    @Override
    public void process(DynamicObject[] dataEntities) {
        getOperationResult().setSuccess(false);
        getOperationResult().setMessage(ResManager.loadKDString("无法连接多维数据库服务器。", "MddServer_0", "bos", new Object[0]));
    }
}
