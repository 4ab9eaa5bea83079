/*
 * Restricts the dimension-member mapping list to the body systems the user may see, and remembers
 * the body system picked in the list filter. The "new" operation needs that remembered body
 * system, and operations of the import type are redirected to the standard import.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.helper.ModelHelper;

public class DimensionMemberList extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("new".equals(operateKey)) {
            // The key is written in setFilter. It holds null when no body system filter is set, so
            // this test covers both cases.
            String modelId = getPageCache().get("KEY_MODEL_ID");
            if (StringUtils.isEmpty(modelId)) {
                getView().showTipNotification(ResManager.loadKDString("请选择体系过滤条件。", "DimensionMemberList_0", "tmc-fpm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
        if (Objects.equals("importdata", operate.getType())) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("请使用标准单据的“导入”功能进行维度成员映射关系的导入。", "DimensionMemberList_1", "tmc-fpm-formplugin", new Object[0]));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // The body system chosen in the filter is cached as text, and the cache entry is cleared
        // when no filter is set.
        QFilter qFilter = FpmHelper.containQFilterByKey(qFilters, "bodysysmanage.id");
        if (EmptyUtil.isNoEmpty(qFilter)) {
            getPageCache().put("KEY_MODEL_ID", qFilter.getValue().toString());
        } else {
            getPageCache().put("KEY_MODEL_ID",null);
        }
        List<Long> modelIdList = ModelHelper.getAuthModelId();
        // The authorized body-system ids are always added to the filter, whatever else the user
        // chose.
        qFilters.add(new QFilter("bodysysmanage.id", "in", modelIdList));
    }
}
