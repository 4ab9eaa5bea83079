/*
 * Builds before-F7-select listeners that limit the base-data pickers on fund-plan forms. Each one
 * is an anonymous subclass of TmcBaseBeforeF7SelectListener that overrides getCustomQFilter. That
 * method reads the current header value from the captured model, then either returns a filter for
 * the picker's field key or cancels the picker with a tip. The inflow/outflow listener also
 * overrides getAuthOrgFilter, so the org choices are the union of the orgs the user is authorized
 * for on two entities. andFlowFilterIfNeed narrows the fund-purpose picker further by the selected
 * inflow/outflow direction.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.InoutDirectionType;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.enums.AppTypeEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;

/**
 * 构建一些公共的监听器
 */
public class F7ListenerHelper {


    /**
     * The model and view passed in are captured by the listener, so each picker opening reads the
     * header values current at that moment, not those at registration.
     */
    public static BeforeF7SelectListener inoutPollBeforeF7SelectListener(IDataModel model,IFormView formView){
        return new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                // The casts assume the event source is a BasedataEdit bound to a BasedataProp. The
                // base entity id is what the base-data filter is built for.
                BasedataEdit basedataEdit = (BasedataEdit)beforeF7SelectEvent.getSource();
                BasedataProp property = (BasedataProp)basedataEdit.getProperty();
                String baseEntityId = property.getBaseEntityId();
                String key = basedataEdit.getKey();
                DynamicObject org = (DynamicObject)model.getValue("applyorg");
                QFilter qFilter;
                // Unlisted keys return null, while currency, opusername and settletype return a
                // result built with no custom filter.
                switch(key) {
                    case "feeproject":
                    case "fundpurpose":
                        // With no applying org no base-data filter can be built, so a tip is
                        // shown, the event is cancelled and null is returned.
                        if (org == null) {
                            formView.showTipNotification(ResManager.loadKDString("请填写申报组织。", "F7ListenerHelper_1", "tmc-fpm-formplugin", new Object[0]));
                            beforeF7SelectEvent.setCancel(true);
                            return null;
                        } else {
                            // The org's primary key is cast to Long, and the base-data filter is
                            // built for this entity and that org.
                            qFilter = BaseDataServiceHelper.getBaseDataFilter(baseEntityId, (Long)org.getPkValue());
                            // Only fundpurpose gets the extra direction condition; feeproject
                            // passes through unchanged.
                            qFilter = F7ListenerHelper.andFlowFilterIfNeed(key,qFilter,model);
                            return qFilterResultBuilder().qFilter(qFilter).build();
                        }
                    // Project keeps the same applying-org requirement and org filter, but has no
                    // direction condition.
                    case "project":
                        if (org == null) {
                            formView.showTipNotification(ResManager.loadKDString("请填写申报组织。", "F7ListenerHelper_1", "tmc-fpm-formplugin", new Object[0]));
                            beforeF7SelectEvent.setCancel(true);
                            return null;
                        } else {
                            qFilter = BaseDataServiceHelper.getBaseDataFilter(baseEntityId, (Long)org.getPkValue());
                            return qFilterResultBuilder().qFilter(qFilter).build();
                        }
                    case "currency":
                    case "opusername":
                    case "settletype":
                        return qFilterResultBuilder().build();
                    default:
                        return null;
                }
            }

            //按申报组织进行默认权限过滤
            @Override
            protected QFilter getAuthOrgFilter() {
                // Collection and plan permissions are read from the fpm_ entities by default. A
                // form whose entity id starts with the CFF code reads them from the cff_ entities
                // instead.
                String appId = formView.getFormShowParameter().getAppId();
                String entityId1 = "fpm_inoutcollect";
                String entityId2 = "fpm_cronplanmaintain";
                if(formView.getEntityId().startsWith(AppTypeEnum.CFF.getCode())){
                    entityId1 = "cff_inoutcollect";
                    entityId2 = "cff_cronplanmaintain";
                }
                //资金收支采集;
                List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), appId, entityId1, "47150e89000000ac");
                //资金收支计划;
                Set<Long> orgIdSet = new HashSet<>(orgIds);
                // The second lookup uses the same user, app and permission item. Merging it into
                // the HashSet removes orgs authorized on both entities.
                List<Long> orgIds2 = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), appId, entityId2, "47150e89000000ac");
                orgIdSet.addAll(orgIds2);
                // The picker's org ids are restricted to that union.
                return new QFilter("id", "in", orgIdSet);
            }
        };
    }


    /**
     * Listener for the summary-plan form. Every picker it handles requires bodysys to be chosen
     * first, or the picker is cancelled with a tip.
     */
    public static BeforeF7SelectListener sumPlanBeforeF7SelectListener(IDataModel model, IFormView formView) {
        return new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
                String key = basedataEdit.getKey();
                DynamicObject bodySys = (DynamicObject) model.getValue("bodysys");

                if (Objects.isNull(bodySys)) {
                    formView.showTipNotification(ResManager.loadKDString("请选择基本信息>体系。", "F7ListenerHelper_3", "tmc-fpm-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return null;
                } else {
                    switch (key) {
                        case "sumreporttype":
                            // The body system is reloaded through the cached lookup by its primary
                            // key. Its applyrereportentry entries are then read from that loaded
                            // object rather than from the model value.
                            bodySys = FpmDataServiceHelper.getBodySystemByCache((Long) bodySys.getPkValue());
                            DynamicObjectCollection dynamicObjectCollection = bodySys.getDynamicObjectCollection("applyrereportentry");
                            // Only entries whose rereporttypestatus is "enable" contribute their
                            // rerporttype.id. If no entry is enabled, the id list is empty.
                            List<Object> objectList = (List<Object>) dynamicObjectCollection.stream().filter(dynamicObject -> StringUtils.equals("enable", dynamicObject.getString("rereporttypestatus"))).map(dynamicObject -> dynamicObject.get("rerporttype.id")).collect(Collectors.toList());
                            return qFilterResultBuilder().qFilter(new QFilter("id", "in", objectList)).build();
                        case "sum_currencymapcase":
                            // Currency mapping cases are limited to those whose bodysystem is the
                            // selected body system.
                            return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", bodySys.getPkValue())).build();
                        default:
                            return null;
                    }
                }
            }
        };
    }


    /**
     * Returns the filter unchanged unless the key is fundpurpose and inoutdirection has a value.
     * Otherwise it maps IN to "B", OUT to "C" and OTHER to "A", then ANDs direction = flow.
     * Example: a direction equal to OUT's number adds direction = "C".
     */
    private static  QFilter andFlowFilterIfNeed(String key,QFilter authOrgFilter,IDataModel model) {
        if(!StringUtils.equals(key,"fundpurpose")){
            return authOrgFilter;
        }
        // The cast assumes inoutdirection holds a string value.
        String value = (String) model.getValue("inoutdirection");  //流向
        if(EmptyUtil.isEmpty(value)){
            return authOrgFilter;
        }
        String flow = "";
        if(StringUtils.equals(value, InoutDirectionType.IN.getNumber())){
            flow = "B";
        }else if(StringUtils.equals(value, InoutDirectionType.OUT.getNumber())){
            flow = "C";
        }else if(StringUtils.equals(value, InoutDirectionType.OTHER.getNumber())){
            flow = "A";
        }
        // The result of and() is assigned back, so the returned filter carries both conditions.
        authOrgFilter = authOrgFilter.and("direction", "=", flow);
        return authOrgFilter;
    }

    /**
     * Builds a filter matching records whose appid equals the FPM app code.
     */
    public static QFilter buildAppIdFilter(){
        return new QFilter("appid", "=", AppTypeEnum.FPM.getCode());
    }


}
